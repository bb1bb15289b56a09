/*
 * Backs up each volume's table contents into a tab-separated .bkp file under a base directory,
 * running one worker thread per volume, and records progress in an IDXBKP_<archive>.log file so a
 * later incremental run can skip or resume work. Callers use setInfo first, which validates the
 * directory and loads any existing log into m_logs through IdxBackupLog. They then queue workers
 * with addThread and launch them with startProcess. getStatus counts workers by state, and
 * stopProcess asks running workers to pause. Worker state in m_threadsInfo and m_processedthreads
 * is guarded by the m_processedthreads lock, and m_logs by its own lock; the whole log file is
 * rewritten on each progress write.
 */
package com.melrelix.agents.data.asysadmin;

import com.melrelix.agents.data.asys.nativeCmdIndexBackup;
import com.melrelix.agents.data.asys.nativeSqlBackup;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysConfigIF;
import com.melrelix.util.asysConfigReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//
// class asysArchiveBackup
//
public class asysArchiveBackup {

	/**
	 * Worker states stored in m_threadsInfo and m_status; getStatus counts workers by these
	 * values.
	 */
	public final static int	READY	= 0;
	public final static int	PROCESS	= 1;
	public final static int	DONE	= 2;
	public final static int	ERROR	= 3;
	public final static int PAUSED  = 4;
	
	private nativeCmdIndexBackup	parent				= null;
	/**
	 * Workers queued by addThread and not yet started; startProcess drains this queue from the
	 * front.
	 */
	private Vector					m_threads			= null;		// waiting threads
	/**
	 * Keyed by volumeBackup.m_id; an entry leaves when its worker reaches DONE or ERROR, or
	 * returns after a pause.
	 */
	private Hashtable				m_processedthreads	= null;		// running threads <id, volumeBackup>
	/**
	 * Last state per worker id; entries stay after a worker finishes, so getStatus also counts
	 * finished workers.
	 */
	private Hashtable				m_threadsInfo		= null;		// threads status <id, status>
	/**
	 * Progress records keyed by worker id, loaded from the existing log in setInfo and updated by
	 * writeToLog; setPos reads them to pick a resume point.
	 */
	private Hashtable				m_logs				= null;
	private String 					m_prefix		  	= "";
	
	/**
	 * Absolute directory set by setInfo; both the .bkp files and the log file are placed here.
	 */
	public String 					m_basedir 			= "";
	public String 					m_archiveId 		= "";
	public boolean 					m_incremental 		= false;
	
	public asysArchiveBackup() {
		
		m_threads			= new Vector();
		m_processedthreads	= new Hashtable();
		m_threadsInfo 		= new Hashtable();
		m_logs 				= new Hashtable();
	}
	
	/**
	 * Reaches only started workers; queued ones in m_threads are untouched. stop sets PAUSED,
	 * which bkpContents checks before each row, so a worker halts at the next row boundary.
	 */
	public void stopProcess() {
		
		Enumeration em = m_processedthreads.elements();
		
		while(em.hasMoreElements()) {
			
			volumeBackup vb = (volumeBackup)em.nextElement();
			
			if(vb != null) vb.stop();
		}
	}
	
	/**
	 * The count is taken before removal, so each pass takes and removes index 0; with 3 queued
	 * workers the loop runs 3 times and empties the queue. The same object goes to every worker
	 * and is cast to java.sql.Connection in setCon.
	 */
	public void startProcess(Object con) {
		
		int cntThreads = m_threads.size();
		
		for(int i = 0; i < cntThreads; i++) {
			
			volumeBackup vb = (volumeBackup)m_threads.get(0);
			
			vb.setCon(con);
			
			Thread thread = new Thread(vb, "ArcBackup");
			
			thread.start();

			m_processedthreads.put(vb.m_id, vb);
	
			m_threads.remove(0);
		}
	}
	
	/**
	 * Only queues the worker; setInfo must have run before startProcess, since the worker reads
	 * m_basedir, m_prefix, m_incremental and parent when it runs.
	 */
	public void addThread(indexSnapshot iss, Hashtable fieldTypes, String volumeId) {

		volumeBackup vb = new volumeBackup(iss, fieldTypes, volumeId);
	
		m_threads.addElement(vb);
	}
	
	/**
	 * On failure returns false with a message in err, and fields assigned after the failing step
	 * keep their previous values.
	 */
	public boolean setInfo(nativeCmdIndexBackup idxbkp, String basedirs, String archive, 
							boolean incremental, String pre, StringBuffer err) {
	
		File bkpBaseDir = new File(basedirs);
		
		try {		
			if ((!bkpBaseDir.exists()) || (!bkpBaseDir.isDirectory())) {
		
				err.append("Invalid base directory.");
				return false;
			}
	
			m_basedir = bkpBaseDir.getAbsolutePath();

			// The name is IDXBKP_<archive>.log; for archive "A1" it is IDXBKP_A1.log, the same
			// path writeToLog writes.
			File logFile = new File(bkpBaseDir.getAbsolutePath() + File.separator + "IDXBKP_" + 
						archive + ".log");
			
			if(logFile.exists()) {
				
				// The reader hands each element to IdxBackupLog.startParms, which fills m_logs;
				// with no log file m_logs stays empty and every worker starts from row zero.
				IdxBackupLog lp = new IdxBackupLog();
			
				asysConfigReader cr = new asysConfigReader(logFile.getAbsolutePath(), lp);
			
				cr.parse();
		
				// A non-empty string returned by parse is reported as the error.
				String cfgError = cr.parse();
					
				if((cfgError != null) && (cfgError.length() > 0)) {
						
					err.append(cfgError);
					return false;
				}
			}

			m_archiveId = archive;
			m_incremental = incremental;
			parent = idxbkp;
			m_prefix = pre;

		} catch(Exception e) {
			
			err.append(e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/**
	 * Row layout is archive id, YES or NO for incremental, then total, ready, processing, paused,
	 * error and done counts. Counting runs over a clone so workers updating m_threadsInfo do not
	 * disturb the enumeration; queued workers that never set a status are not counted.
	 */
	public asysParmVector getStatus() {
		
		asysParmVector row = new asysParmVector();
		
		row.add(m_archiveId);
		
		if(m_incremental) {
			row.add("YES");
		} else {
			row.add("NO");
		}
		
		int total = 0;
		int ready = 0;
		int processed = 0;
		int paused = 0;
		int err = 0;
		int done = 0;
		
		Hashtable ht = (Hashtable)m_threadsInfo.clone();
		
		Enumeration em = ht.elements();
		
		while(em.hasMoreElements()) {
			
			Integer state = (Integer)em.nextElement();

			switch(state.intValue()) {
			
				case READY:
					ready++;
					break;
					
				case PROCESS:
					processed++;
					break;
					
				case PAUSED:
					paused++;
					break;
					
				case ERROR:
					err++;
					break;
					
				case DONE:
					done++;
					break;
			}						
			total++;
		}

		row.add(Integer.toString(total));
		row.add(Integer.toString(ready));
		row.add(Integer.toString(processed));
		row.add(Integer.toString(paused));
		row.add(Integer.toString(err));
		row.add(Integer.toString(done));
		
		return row;
	}

	
	// volumeBackup() :
	//
	class volumeBackup implements Runnable {

		/**
		 * Read by bkpContents before each row and by doIt afterwards, so PAUSED set from
		 * stopProcess on another thread ends the row loop.
		 */
		public int					m_status 			= READY;
		private indexSnapshot		m_iss	 			= null;
		private String				m_volumeId			= "";
		private Connection			m_con 				= null;
		private Hashtable			m_fieldTypes 		= null;
		private FileChannel			outFc 				= null;
		/**
		 * Built as volumeId_@_indexId when a snapshot is given; this key names the .bkp file and
		 * indexes m_threadsInfo, m_processedthreads and m_logs, and must match the key
		 * IdxBackupLog builds when reading the log.
		 */
		private String				m_id 				= ""; // volume id, with user index if any
		/**
		 * Row count from getAllContentsCnt; doIt treats a negative value as failure.
		 */
		private int					m_allRowsCnt 		= 0;
		private int					s_allRowsCnt 		= 0;
		
		/**
		 * 0 means write from the first row, a positive value resumes after that many rows, and -1
		 * means contents are complete and bkpContents is skipped.
		 */
		private int					c_writePos			= 0;	// start row cnt for writes in volume
		private int					s_writePos			= 0;	// start row cnt for writes in volume status
		/**
		 * Compared with the logged value in setPos to tell whether the volume changed since the
		 * last run.
		 */
		private String				m_lastElement		= "";
		private String				s_lastElement		= "";
		private String 				m_separator			= "\t";
		private File				m_bkpFile			= null;
	
		volumeBackup(indexSnapshot iss, Hashtable fieldType, String volumeId) { 
			
			m_iss = iss;
			m_volumeId = volumeId;
			m_fieldTypes = fieldType;
			
			if (iss != null) {
				m_id = volumeId + "_@_" + iss.m_IndexId;
			} else {
				m_id = volumeId;
			}
		}
		
		public void setCon(Object dbcon) {

			m_con = (Connection) dbcon;
		}
		
		/**
		 * Updates the shared status map under the m_processedthreads lock; DONE and ERROR also
		 * drop the worker from the running set, so stopProcess no longer reaches it.
		 */
		private void setStatus(int status) {
		
			m_status = status;
			
			synchronized (m_processedthreads) { 		

				m_threadsInfo.put(m_id, new Integer(status));
				
				if ((status == DONE) || (status == ERROR)) {
					m_processedthreads.remove(m_id);
				}
			}
		}
		
		
		/**
		 * Nulling the channel makes later calls no-ops; exceptions from close are ignored.
		 */
		private void closeFile() {
			
			try {
				
				if(outFc != null) {
					
					outFc.close();
					outFc = null;
			    	System.gc();
				}
				
			} catch(Exception e) {}
		}
		
		/**
		 * Closes the channel first because the file is still open through outFc.
		 */
		private boolean deleteFile(File tfile, StringBuffer sb) {
			
			closeFile();
			
			if ((tfile != null) && (!tfile.delete())) {
				
				sb.append("deletion failed (" + tfile.getName() + ")");
				return false;
			}
			return true;
		}
		
		/**
		 * Ensures <basedir>/<m_id>.bkp exists and opens it read-write as outFc; an existing file
		 * is kept, not truncated, so resumed writes land at the logged offset. An invalid
		 * directory or failed creation returns false without changing status, while exceptions
		 * also set ERROR.
		 */
		public boolean setFile(String basedir, StringBuffer sb) {
			
			boolean res = true;
			File bkpBaseDir = new File(basedir);
			
			try {		
				
				if ((!bkpBaseDir.exists()) || (!bkpBaseDir.isDirectory())) {
				
					sb.append("Invalid base directory.");
					return false;
				}
				
			} catch(Exception e) {
				
				setStatus(ERROR);
				
				sb.append(e.getMessage());
				return false;
			}
			
			m_bkpFile = new File(bkpBaseDir.getAbsolutePath() + File.separator + m_id + ".bkp");

			try {
				if (!m_bkpFile.exists()) {
					
					res = m_bkpFile.createNewFile();
					
					if(res == false) {
					
						sb.append("File creation fail - " + m_bkpFile.getAbsolutePath());
						return false;
					}
				}
			
			} catch(Exception e) {
			
					setStatus(ERROR);
					
					sb.append(e.getMessage());
					return false;
			}

			try { 
			
				outFc = new RandomAccessFile(m_bkpFile, "rw").getChannel();

			} catch(Exception e) {
				
				setStatus(ERROR);
				
				sb.append(e.getMessage());
				return false;
			}
			return true;
		}

		public void stop() {

			 setStatus(PAUSED);
		}
		
		public void run() {

			doIt();
		}

		/**
		 * Runs the steps in order: count rows, read the last element, choose the resume point with
		 * setPos, open the file, write the header on a fresh start, then copy rows. Each failure
		 * logs through parent, sets ERROR and closes the file.
		 */
		public void doIt() {
			
			long endRows = 0;
			setStatus(PROCESS);

			StringBuffer err = new StringBuffer();
			String usrTable = null;

			if (m_iss != null) {
				usrTable = m_iss.m_UserTable;
			}
			
			// usrTable stays null without a snapshot; it and m_prefix are passed to
			// nativeSqlBackup unchanged.
			m_allRowsCnt = nativeSqlBackup.getAllContentsCnt(m_con, m_volumeId, usrTable, m_prefix, err);
		
			if(m_allRowsCnt < 0) {
			
				parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, err.toString());

				setStatus(ERROR);
				closeFile();
				return;
			}
			
			m_lastElement = nativeSqlBackup.getLastElement(m_con, m_volumeId, usrTable, m_prefix, err);
			
			if(m_lastElement == null) {
			
				parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, err.toString());

				setStatus(ERROR);
				closeFile();
				return;
			}
			
			// A negative result means the log shows this volume fully backed up, so the worker
			// ends as DONE without opening the file.
			endRows = setPos();
			
			if(endRows < 0) {
				
				setStatus(DONE);
				closeFile();
				return;
			}
			
			if(!setFile(m_basedir, err)) {
		
				parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, err.toString());

				setStatus(ERROR);
				closeFile();
				return;
			}
			
			long written = 0;
			
			// On a fresh start a non-empty file from an earlier run is deleted and reopened empty,
			// then "[CONTENTS]" plus CRLF is written at offset 0, taking 12 bytes.
			if(c_writePos == 0) {
				
				if(m_bkpFile.length() > 0) {
					
					if(!deleteFile(m_bkpFile, err)) {
						
						parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, err.toString());
						
						setStatus(ERROR);
						closeFile();
						return;
					}
					
					if(!setFile(m_basedir, err)) {
						
						parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, err.toString());
						
						setStatus(ERROR);
						closeFile();
						return;
					}
				}
				
				written = writeToFile(0, "[CONTENTS]", err);
				
				if(written < 0) {
				
					parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, err.toString());

					setStatus(ERROR);
					closeFile();
					return;
				}
			}
			
			boolean isPaused = false;
			
			if(c_writePos != -1) { // c_writePos = -1 -> m_lastElement == il.m_lastElement...
				
				// Rows go right after the header on a fresh start (offset written, e.g. 12) or at
				// the logged byte offset endRows when resuming.
				endRows = bkpContents((c_writePos > 0) ? endRows : written, err);
				
				if(endRows < 0) {
				
					parent.sendToLog(6863, "Index backup failed (%1). %2", m_id, "failed to write [CONTENTS] sector - " + err.toString());

					setStatus(ERROR);
					closeFile();
					return;
				}
				
				isPaused = (m_status == PAUSED);
			}
			
			// A paused worker keeps PAUSED in m_threadsInfo and leaves the running set, so
			// getStatus reports it as paused; its progress was already logged by bkpContents.
			if(isPaused) {

				closeFile();
				
				synchronized (m_processedthreads) { 		

					m_processedthreads.remove(m_id);
				}
			
				return;
			}
			
			setStatus(DONE);
			closeFile();
		}
		
		/**
		 * Only in incremental mode with a record for m_id does this change c_writePos and
		 * s_writePos; otherwise it returns 0 and c_writePos keeps its value. Returns -1 when
		 * contents and status both match the log, else the byte offset to continue from.
		 */
		private long setPos() {
			
			if(m_logs.size() > 0) {
	
				IdxLog il = (IdxLog)m_logs.get(m_id);
				
				if(il == null) {
					return 0;
				}
	
				if(m_incremental == true) {
					
					// A different total row count means the volume changed, so everything is
					// rewritten from offset 0.
					if((m_allRowsCnt == il.m_contentsTotalCnt)) {
						
						// Contents already fully written with the same last element: contents are
						// skipped through c_writePos -1, and only the status position is chosen.
						if((m_allRowsCnt == il.m_contentsWritten) && (m_lastElement.equals(il.m_lastElement))) {
							
							if((s_allRowsCnt == il.m_statusTotalCnt)) {

								if((il.m_statusTotalCnt == il.m_statusWritten) && (s_lastElement.equals(il.s_lastElement))) {
									
									return -1;
								
								} else {
									
									if(s_lastElement.equals(il.s_lastElement)) {
										
										c_writePos = -1; // no contents write !
										s_writePos = il.m_statusWritten; // must write only status info...
										return il.m_lastPos;
										
									} else {
										
										c_writePos = -1; // no contents write !
										s_writePos = 0; // must write only status info...
										return il.m_lastPos;
									}
								}
								
							} else {
								
								c_writePos = -1; // no contents write !
								s_writePos = 0; // must write only status info...
								return il.m_lastPos;
							}
						
						} else {
							
							// Partial contents with an unchanged last element resume after
							// il.m_contentsWritten rows at byte il.m_lastPos; for example 2500 of
							// 4000 rows logged at position 90000 resumes at row 2500, offset
							// 90000.
							if(m_lastElement.equals(il.m_lastElement)) {
								
								c_writePos = il.m_contentsWritten; // resume contents write
								s_writePos = 0;
								return il.m_lastPos;
							
							} else {
								
								c_writePos = 0;
								s_writePos = 0;
								return 0;
							}
						}
						
					} else { // volume changed, must write everything again...
						
						c_writePos = 0;
						s_writePos = 0;
						return 0;
					}
				}
			}
			
			return 0;
		}
		
		/**
		 * Walks every query row with cnt, skips rows before c_writePos, and writes each later row
		 * as one tab-separated line at pos, advancing pos and c_writePos. Returns the final byte
		 * offset, or -1 with err filled.
		 */
		public long bkpContents(long startPos, StringBuffer err) {

			String usrTable = null;
			String usrIndex = null;
			Vector cols = null;

			if (m_iss != null) {
				usrTable = m_iss.m_UserTable;
				usrIndex = m_iss.m_IndexId;
				cols = m_iss.m_fieldCols;
			}
			
			String query = nativeSqlBackup.makeContentsQuery(m_volumeId, usrTable, cols, m_prefix); 
			
			long pos = startPos;
			int cnt = 0;
			
			try {
			
				Statement s = m_con.createStatement();
	
				ResultSet rs = s.executeQuery(query);
				
				int rows = 0;
				
				while((m_status != PAUSED) && (rs.next())) {
					
					// Once the skipped prefix has passed, c_writePos equals cnt and both grow
					// together, so every later row is written; with c_writePos 2500, rows 0 to
					// 2499 only increment cnt.
					if(c_writePos == cnt) {

						c_writePos++;
						cnt++;
						rows++;
						
						StringBuffer result = new StringBuffer();
					
						// Columns 1 to 14 have a fixed layout; timestamps are written as epoch
						// milliseconds and a null timestamp as the text NULL.
						result.append(rs.getString(1).trim());
						result.append(m_separator);
						result.append(rs.getString(2).trim());
						result.append(m_separator);
						result.append(rs.getString(3).trim());
						result.append(m_separator);
						result.append(rs.getString(4).trim());
						result.append(m_separator);
						
						Timestamp expires = rs.getTimestamp(5);
						if(expires != null) {
							result.append(Long.toString(expires.getTime()));
						} else {
							result.append("NULL");
						}
						
						result.append(m_separator);
						result.append(rs.getString(6).trim());
						result.append(m_separator);
						result.append(rs.getString(7).trim());
						result.append(m_separator);
						result.append(Integer.toString(rs.getInt(8)));
						result.append(m_separator);
						
						Timestamp createdate = rs.getTimestamp(9);
						if(createdate != null) {
							result.append(Long.toString(createdate.getTime()));
						} else {
							result.append("NULL");
						}
					
						result.append(m_separator);

						Timestamp lastaccess = rs.getTimestamp(10);
						if(lastaccess != null) {
							result.append(Long.toString(lastaccess.getTime()));
						} else {
							result.append("NULL");
						}
		
						result.append(m_separator);
						result.append(Integer.toString(rs.getInt(11)));
						result.append(m_separator);
						result.append(rs.getString(12).trim());
						result.append(m_separator);

						Timestamp tmpWriteDate = rs.getTimestamp(13);
						if(tmpWriteDate != null) {
							result.append(Long.toString(tmpWriteDate.getTime()));
						} else {
							result.append("NULL");
						}

						result.append(m_separator);
						
						int tmpRetention = rs.getInt(14);
						result.append(Integer.toString(tmpRetention));
						result.append(m_separator);
						
						// Extra snapshot fields start at column 15 in m_fieldTypeIds order, and
						// each field's m_SqlType picks the read: 1 and 3 as trimmed text, 2 as
						// int, 4 as timestamp millis, 5 as float, anything else appends nothing.
						// No separator follows the last extra field.
						int idx = 15;
						
						if(m_iss != null) {

							int fieldsCnt = m_iss.m_fieldTypeIds.size();
							
							for(int i = 0; i < fieldsCnt; i++) {
								
								asysFieldType.FieldTypeClass ftc = (asysFieldType.FieldTypeClass)m_fieldTypes
																			.get(m_iss.m_fieldTypeIds.get(i)); 
								
								switch(ftc.m_SqlType) {
									
									case 1:
										result.append(rs.getString(idx).trim());
										break;
										
									case 2: 
										result.append(Integer.toString(rs.getInt(idx)));
										break;
										
									case 3: 
										result.append(rs.getString(idx).trim());
										break;
										
									case 4: {
										Timestamp dt = rs.getTimestamp(idx);
										if(dt != null) {
											result.append(Long.toString(dt.getTime()));
										} else {
											result.append("NULL");
										}
									}break;
											
									case 5: 
										result.append(Float.toString(rs.getFloat(idx)));
										break;
								}	
								
								if(fieldsCnt - 1 > i) {
									result.append(m_separator);
								}
								idx++;
							}
						}
				        
						int chars = writeToFile(pos, result.toString(), err);
		
						if(chars < 0) { 
		
							return -1; // Exception!
						}
						
						pos += chars;
						
						// Every 1000 written rows the log is rewritten with the current row count
						// and byte offset, so a later run can resume near this point.
						if(rows == 1000) {			
							
							if(!writeToLog(m_volumeId, usrIndex, m_allRowsCnt, c_writePos, s_allRowsCnt, s_writePos, 
												m_lastElement, s_lastElement, pos, err)) {
								
								return -1; // Exception!
							}
							rows = 0;
						}
						
					} else {
				
						cnt++;	
					}
				}
				
				if(rows >= 0) {
				
					// Final log write records where the loop stopped, including after a pause.
					if(!writeToLog(m_volumeId, usrIndex, m_allRowsCnt, c_writePos, s_allRowsCnt, s_writePos, 
										m_lastElement, s_lastElement, pos, err)) {
						
						return -1; // Exception!
					}
				}
				
				rs.close();
				s.close();
				
				return pos;
			
			} catch(Exception ioe) {
				
				err.append(ioe.getMessage());
				
				return -1; // Exception!
			}
		}
		
		/**
		 * Maps exactly the text length plus 2 bytes at startPos, growing the file if needed,
		 * writes the text and CRLF, and returns that byte count so the caller can advance its
		 * offset. getBytes uses the platform default charset, so the byte count may differ from
		 * the character count. On failure the channel is closed and -1 returned.
		 */
		private int writeToFile(long startPos, String txt, StringBuffer sb) {
			
			try {
	
		    	byte[] bytes = txt.getBytes();

		    	MappedByteBuffer mapped = outFc.map(FileChannel.MapMode.READ_WRITE, startPos, bytes.length + 2);

		    	String lineFeed = "\r\n";

		    	mapped.put(bytes);
		    	mapped.put(lineFeed.getBytes());
		    	
		    	return bytes.length + 2;
				
			} catch(Exception e) {
				
				sb.append(e.getMessage());
				closeFile();
				return -1;
			}
		}
		
		/**
		 * Negative written counts, such as c_writePos -1 for skipped contents, are stored as the
		 * total, marking that part complete. This worker's record in m_logs is updated under the
		 * m_logs lock before the whole file is rewritten.
		 */
		private boolean writeToLog(String volumeId, String usrIndex, int contentsTotalCnt, int contentsWritten,
										int	statusTotalCnt, int statusWritten, String lastElement, 
										String slastElement, long lastPos, StringBuffer err) {

			if(contentsWritten < 0) {
				
				contentsWritten = contentsTotalCnt;
			}
			
			if(statusWritten < 0) {
				
				statusWritten = statusTotalCnt;
			}

			synchronized (m_logs) { 		

				IdxLog log = null;
				
				log = (IdxLog)m_logs.get(m_id);

				if(log == null) {
					
					log = new IdxLog();
				}
				
				log.m_volumeId = volumeId;
				log.m_usrIndex = usrIndex;
				log.m_contentsTotalCnt = contentsTotalCnt;
				log.m_contentsWritten = contentsWritten;
				log.m_statusTotalCnt = statusTotalCnt;
				log.m_statusWritten = statusWritten;
				log.m_lastElement = lastElement;
				log.s_lastElement = slastElement;
				log.m_lastPos = lastPos;
				
				m_logs.put(m_id, log);
				
				return writeToLog(err);
			}
		}
		
		/**
		 * Rewrites the file from scratch with every record in m_logs, not only this worker's,
		 * under one idxbkp root carrying the archive id. synchronized locks only this worker;
		 * writers across workers are serialized by the m_logs lock held by the caller.
		 */
		synchronized private boolean writeToLog(StringBuffer err) {
		
			File logFile = new File(m_basedir + File.separator + "IDXBKP_" + m_archiveId + ".log");
			BufferedWriter bw = null;
			
			try {
				
				if (!logFile.exists()) {
					
			    	boolean res = logFile.createNewFile();
					
					if (res == false) {
				
						err.append("File creation fail - " + logFile.getAbsolutePath());
						return false;
					}
				}
						
				bw = new BufferedWriter(new FileWriter(logFile));
				
				bw.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
				bw.write("\r\n");
				bw.write("<idxbkp archiveid=\"" + m_archiveId + "\">");
				bw.write("\r\n");
				
				Enumeration em = m_logs.elements();
				
				while(em.hasMoreElements()) {
					
					IdxLog il = (IdxLog)em.nextElement();
					
					bw.write("\t" + il.toString());
					bw.write("\r\n");
				}
				
				bw.write("</idxbkp>");
				bw.write("\r\n");
				bw.close();
				
			} catch(Exception e) {
				
				err.append(e.getMessage());
				return false;
			}
			
			return true;
		}
	}
	
	// IdxBackupLog() :
	//
	class IdxBackupLog implements asysConfigIF {

		IdxBackupLog() {}

		/**
		 * For each VOLUME element reads the ID, USERINDEX, LASTELEMENTC, LASTELEMENTS, count and
		 * POSITION attributes; absent numbers stay 0 and Integer.parseInt throws on a malformed
		 * one. The record is stored under volumeId_@_userindex, or just volumeId, matching
		 * volumeBackup.m_id.
		 */
		public void startParms(String szName, Hashtable attrs) {
			
			if (szName.equals("VOLUME")) {

				String m_volumeId = "";
				String m_usrIndex = "";
				String m_lastElement = "";
				String s_lastElement = "";
				int m_totalCnt = 0;
				int m_written = 0;
				int s_totalCnt = 0;
				int s_written = 0;
				long position = 0;
				String t_totalCnt;
				String t_written;
				
				m_volumeId = (String)attrs.get("ID");
				
				m_usrIndex = (String)attrs.get("USERINDEX");
				
				m_lastElement = (String)attrs.get("LASTELEMENTC");

				s_lastElement = (String)attrs.get("LASTELEMENTS");
				
				t_totalCnt = (String)attrs.get("CTOTALCNT");
				if(t_totalCnt != null) {
					m_totalCnt = Integer.parseInt(t_totalCnt);
				}
				
				t_written = (String)attrs.get("CWRITTEN");
				if(t_written != null) {
					m_written = Integer.parseInt(t_written);
				}

				t_totalCnt = (String)attrs.get("STOTALCNT");
				if(t_totalCnt != null) {
					s_totalCnt = Integer.parseInt(t_totalCnt);
				}
				
				t_written = (String)attrs.get("SWRITTEN");
				if(t_written != null) {
					s_written = Integer.parseInt(t_written);
				}
				
				t_written = (String)attrs.get("POSITION");
				if(t_written != null) {
					position = Long.parseLong(t_written);
				}
				
				IdxLog il = new IdxLog(m_volumeId, m_usrIndex, m_lastElement, s_lastElement, m_totalCnt, m_written, 
												s_totalCnt, s_written, position);
				
				if(m_usrIndex != null) {
					m_logs.put(m_volumeId + "_@_" + m_usrIndex, il);
				} else {
					m_logs.put(m_volumeId, il);	
				}
			}			
		}
	
		public void endParms(String szName) {
		}
	}
	
	// IdxLog class :
	class IdxLog {
		
		public String m_volumeId = "";
		public String m_usrIndex = "";
		public String m_lastElement = "";
		public String s_lastElement = "";
		
		/**
		 * Counts and offset of one worker's last recorded progress; m_lastPos is the byte offset
		 * in the .bkp file where the next row goes.
		 */
		public int m_contentsTotalCnt = 0;
		public int m_contentsWritten = 0;
		public int m_statusTotalCnt = 0;
		public int m_statusWritten = 0;
		public long m_lastPos = 0;
		
		IdxLog() {
		}
		
		IdxLog(String volumeId, String usrIndex, String lastElement, String slastElement, int totalcnt, 
														int written, int stotalcnt, int swritten, long lastPos) {
			
			m_volumeId =volumeId;
			m_usrIndex = usrIndex;
			m_lastElement = lastElement;
			s_lastElement = slastElement;
			m_contentsTotalCnt = totalcnt;
			m_contentsWritten = written;
			m_statusTotalCnt = stotalcnt;
			m_statusWritten = swritten;
			m_lastPos = lastPos;
		}
		
		/**
		 * Builds one self-closing volume element; userindex is left out when null or empty, so the
		 * record reads back under the plain volume id.
		 */
		public String toString() {
			
			StringBuffer sb = new StringBuffer();

			sb.append("<volume id=\"" + m_volumeId + "\" ");
			
			if(m_usrIndex != null && m_usrIndex.length() > 0) {
				
				sb.append("userindex=\"" + m_usrIndex + "\" ");
			}
			
			sb.append("lastelementc=\"" + m_lastElement + "\" ");
	
			sb.append("lastelements=\"" + s_lastElement + "\" ");
			
			sb.append("ctotalcnt=\"" + Integer.toString(m_contentsTotalCnt) + "\" ");
			
			sb.append("cwritten=\"" + Integer.toString(m_contentsWritten) + "\" ");
	
			sb.append("stotalcnt=\"" + Integer.toString(m_statusTotalCnt) + "\" ");
	
			sb.append("swritten=\"" + Integer.toString(m_statusWritten) + "\" ");
	
			sb.append("position=\"" + Long.toString(m_lastPos) + "\" ");
			
			sb.append("/>");
			
			return sb.toString();
		}
	}
}
