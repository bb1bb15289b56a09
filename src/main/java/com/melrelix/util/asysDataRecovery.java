/*
 * Loads tab-separated volume backup files into database tables, with one worker thread per archive
 * volume. doIt first parses settings.xml through configReader, which overwrites the connection
 * fields, fills m_queries with SQL text by type and fills m_usrIdxFields with column lists per
 * user index. It then lets the data reader scan the given directory, and readRecords starts an
 * inputThread for each volume file. Each thread opens its own connection with auto-commit off,
 * inserts [CONTENTS] lines into two or three tables, runs [STATUS] lines as updates, and commits
 * every 100 lines. Parsing must finish before the threads start, since they read the shared maps
 * and connection fields.
 */
package com.melrelix.util;

import com.melrelix.agents.asysAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/*
 * 테이블에 데이터를 입력한다. 
 */
public class asysDataRecovery
{
    /**
     * The two parser modes of inputThread.run, switched by the [CONTENTS] and [STATUS] section
     * header lines.
     */
    private static int   CONTENT              = 0;
    private static int   STATUS               = 1;
    /**
     * Defaults that are replaced when settings.xml has a DBINFO element; each worker thread reads
     * them when it connects.
     */
    public String        m_driver             = "com.jnetdirect.jsql.JSQLDriver";
    public String        m_connection         = "jdbc:JSQLConnect://dbserver.example/database=XVARM";
    public String        m_dbuser             = "sa";
    public String        m_dbpasswd           = "<db-password>";
    /**
     * Maps a statement type ("element", "contentelement", "status" or a user index ID) to its SQL
     * text, filled from QUERY elements.
     */
    public Hashtable     m_queries            = new Hashtable();
    /**
     * Maps a user index ID to a Vector of COL attribute tables in document order; setUsrIndexField
     * picks a column from it by position.
     */
    protected Hashtable  m_usrIdxFields       = new Hashtable();
    protected asysDataRead    m_dataReader         = new asysDataRead();
    
    public static void main(String[] args)
    {
        asysDataRecovery dr = new asysDataRecovery();
        // args[0] is the directory handed to the data reader; running with no argument throws.
        dr.doIt(args[0]);
    }

    public void doIt(String fileDir)
    {
   	 	configReader cr = new configReader();
       	asysConfigReader CR = new asysConfigReader("settings.xml",cr);
       	// parse returns an error text that is empty on success; an error is only printed, and
       	// processing continues with whatever values were set.
       	String cfgError = CR.parse();
       	if(cfgError.length() > 0)
       		System.out.println("Error : "+cfgError);

       	// Must run before readRecords, which takes the archive count, volumes and base location
       	// from the reader.
       	m_dataReader.doIt(fileDir);
       	readRecords();
    }
    
    public void readRecords()
    {
    	//데이타를 읽는다. 볼륨마다 별도 스레드에서 처리한다.
        for(int i=0;i < m_dataReader.getArchiveCnt();i++)
        {
        	System.out.println(m_dataReader.getArchiveId(i));
        	Vector volumes = m_dataReader.getArchiveVolumes(i);
        	for(int j=0;j < volumes.size();j++)
        	{
            	Hashtable ht = (Hashtable)volumes.get(j);
        		StringBuffer volumeBkpFile = new StringBuffer();
        		volumeBkpFile.append((String)ht.get("ID"));
        		String usrIndex = (String)ht.get("USERINDEX");
        		boolean hasIndex = false;
        		if(usrIndex == null || usrIndex.length() < 1)
        		{
        			volumeBkpFile.append(".bkp");
        		}
        		else
        		{
        			volumeBkpFile.append("_@_"+usrIndex+".bkp");
        			hasIndex = true;
        		}
        		// The user index, which may be null or empty, travels with the file and selects
        		// the thread's extra query and column list.
        		Thread tr = new Thread(new inputThread(m_dataReader.m_baseLoc+File.separator+volumeBkpFile.toString(),usrIndex));
        		
        		tr.start();
        	}
        }
    }
    /**
     * Receives callbacks from asysConfigReader: startParms for each opening element and endParms
     * for each closing one. COL attributes collect in m_fields until a USRINDEX closes, when the
     * list is stored under the current ID and a fresh Vector is started, so COL elements seen
     * before a USRINDEX also join that index's list.
     */
    class configReader implements asysConfigIF
    {
    	String m_archiveId = "";
    	Vector m_fields = new Vector();
    	String m_curIndex = "";
    	
    	public configReader()
    	{
    	}
    	
    	public void    startParms(String szName,  java.util.Hashtable attrs)
    	{
    		if(szName.equals("DBINFO"))
    		{
    			m_driver   = (String)attrs.get("DRIVER");
				m_connection = (String)attrs.get("CONSTR");
				m_dbuser = (String)attrs.get("USER");
				m_dbpasswd = (String)attrs.get("PSWD");
    		}
    		else if(szName.equals("USRINDEX"))
    		{
    			m_curIndex = (String)attrs.get("ID");
    		}
    		else if(szName.equals("COL"))
    		{
    			m_fields.addElement(attrs);
    		}
    		else if(szName.equals("QUERY"))
    		{
    			String tmp = (String)attrs.get("TYPE");
    			// A repeated TYPE replaces the earlier query text.
    			m_queries.put(tmp,(String)attrs.get("QUERYSTR"));
    		}
    	}
    	public void    endParms(String szName)
    	{
    		if(szName.equals("USRINDEX"))
    		{
    			m_usrIdxFields.put(m_curIndex,m_fields);
    			m_curIndex = "";
    			m_fields = new Vector();
    		}
    		else if(szName.equals("COL"))
    			return;
    		
    	}
    }
    	
    /**
     * Handles one volume file with its own connection and statements, sharing only the outer
     * class's maps and connection fields.
     */
    class inputThread implements Runnable
    {
        String  m_volumeLogFile = "";
        boolean m_hasIndex      = false;
        String  m_usrIndex      = "";

        public inputThread(String fileLoc,String usrIndex)
        {
            m_volumeLogFile = fileLoc;
            m_usrIndex = usrIndex;
            if(m_usrIndex != null && m_usrIndex.length()>0)
            {
                m_hasIndex = true;
            }
        }

        /**
         * Binds one user index value at parameter pos, using column idx = pos-2 because parameter
         * 1 holds the element ID; for example pos 4 uses the third COL. Character types bind as
         * strings, numeric types as BigDecimal, and date types as a Timestamp from epoch
         * milliseconds text. Any other TYPE leaves the parameter unbound.
         */
        public void setUsrIndexField(PreparedStatement state,int pos,String val) throws SQLException
        {
            int idx = pos-2;
            Vector fields = (Vector)m_usrIdxFields.get(m_usrIndex);
            Hashtable fieldinfo = (Hashtable)fields.get(idx);
            String fType = (String)fieldinfo.get("TYPE");
            if(fType.equalsIgnoreCase("char") ||
               fType.equalsIgnoreCase("varchar") ||
               fType.equalsIgnoreCase("varchar2"))
               state.setString(pos,val);
            else if(fType.equalsIgnoreCase("integer") ||
               fType.equalsIgnoreCase("int") ||
               fType.equalsIgnoreCase("long") ||
               fType.equalsIgnoreCase("smallint") ||
               fType.equalsIgnoreCase("number") ||
               fType.equalsIgnoreCase("numeric") ||
               fType.equalsIgnoreCase("decimal"))
               state.setBigDecimal(pos,new java.math.BigDecimal(val));
            else if(fType.equalsIgnoreCase("date") ||
               fType.equalsIgnoreCase("datetime"))
                  state.setTimestamp(pos,new Timestamp(Long.parseLong(val)));
        }
            
        public void run()
        {
        try
        {
			Calendar res_calendar = Calendar.getInstance();
			Date res_CurrDate = res_calendar.getTime();
			System.out.println("Job : " + m_volumeLogFile);
			System.out.println("Start : (" + res_CurrDate.toString() + ")");
	        res_calendar = null;
    	    res_CurrDate = null;
	        
        	PreparedStatement res_PSelement = null;
        	PreparedStatement res_PScelement = null;
        	PreparedStatement res_PScstatus = null;
        	PreparedStatement res_PSusrIndex = null;
        	// Queries are looked up by fixed keys, and the user index query by the index ID
        	// itself.
        	String res_queryElement = (String) m_queries.get("element");
        	String res_queryCElement = (String) m_queries.get("contentelement");
        	String res_queryCStatus = (String) m_queries.get("status");
        	String res_queryUsrIndex = "";
        	if(m_hasIndex)
        	{
        		res_queryUsrIndex = (String)m_queries.get(m_usrIndex);
        	}
            Class.forName(m_driver);
            Connection res_conn = DriverManager.getConnection(m_connection, m_dbuser, m_dbpasswd);
            // With auto-commit off, rows are grouped into transactions that the counter below
            // commits.
            res_conn.setAutoCommit(false);
            res_PSelement = res_conn.prepareStatement(res_queryElement);
            res_PScelement = res_conn.prepareStatement(res_queryCElement);
            res_PScstatus = res_conn.prepareStatement(res_queryCStatus);
            if(m_hasIndex)
            {
            	res_PSusrIndex = res_conn.prepareStatement(res_queryUsrIndex);
            }
            
            File res_dataFile = new File(m_volumeLogFile);
            BufferedReader resbuf = new BufferedReader(new FileReader(res_dataFile));
            String res_lines = null;
            int mode = CONTENT;
            boolean isStatusNormal = true;
            int rowCnt = 0;
            // Reading stops at end of file or after a failed status update.
            while((res_lines = resbuf.readLine()) != null && isStatusNormal == true)
            {
            	// Header lines only switch the mode; lines before any header are treated as
            	// CONTENT, the starting mode.
            	if (res_lines.startsWith("[CONTENTS]"))
            	    mode = CONTENT;
            	else if (res_lines.startsWith("[STATUS]")) 
            	    mode = STATUS;
            	else if (mode == CONTENT)
            	{
            	    // A content line has at least 14 tab-separated fields: 0 is the element ID, 1
            	    // to 4 go to the element table, 5 to 13 go to the content element table, and
            	    // 14 onward are user index values.
            	    String res_lineToken[] = res_lines.split("\t");
            	    String elementId = res_lineToken[0];
            	    res_PSelement.setString(1, elementId);
            	    res_PScelement.setString(1, elementId);
            	    if(m_hasIndex)
            	    	res_PSusrIndex.setString(1, elementId);
            	    res_PSelement.setString(2, res_lineToken[1]);
            	    res_PSelement.setString(3, res_lineToken[2]);
            	    res_PSelement.setString(4, res_lineToken[3]);
            	    String tmp = res_lineToken[4];
            	    // An empty field or the literal text "NULL" becomes SQL null; anything else is
            	    // read as epoch milliseconds.
            	    if(tmp == null || tmp.length()<1 || tmp.equals("NULL"))
            	    {
            	    	res_PSelement.setDate(5, null);
            	    }
            	    else
            	    {
            	    	res_PSelement.setTimestamp(5, new Timestamp(Long.parseLong(tmp)));
            	    }
            	    res_PScelement.setString(2, res_lineToken[5]);
            	    res_PScelement.setString(3, res_lineToken[6]);
            	    res_PScelement.setInt(4, Integer.parseInt(res_lineToken[7]));
            	    /****** ELT_UTC_ARRIVAL_TIME ******/
            	    res_PScelement.setTimestamp(5, new Timestamp(Long.parseLong(res_lineToken[8])));
            	    /****** LAST_UPDATE_TIME ******/
            	    res_PScelement.setTimestamp(6, new Timestamp(Long.parseLong(res_lineToken[9])));
            	    /****** CONTENT_RETENTION_PERIOD ******/
            	    res_PScelement.setInt(7, Integer.parseInt(res_lineToken[10]));
            	    /****** UPDATED_PATH ******/
            	    res_PScelement.setString(8, res_lineToken[11]);
            	    /****** ELT_RETENTION_DATE ******/
					res_PScelement.setTimestamp(9, new Timestamp(Long.parseLong(res_lineToken[12])));
            	    /****** SESSION_ID ******/
            	    res_PScelement.setInt(10, Integer.parseInt(res_lineToken[13]));
            	    if(m_hasIndex)
            	    {
            	    	int pos = 2;
            	    	int strPos = 14;
            	    	// Token 14 goes to parameter 2, token 15 to parameter 3, and so on until
            	    	// the line runs out.
            	    	while(res_lineToken.length > strPos)
            	    	{
            	    		setUsrIndexField(res_PSusrIndex,pos,res_lineToken[strPos++]);
            	    		pos++;
            	    	}
            	    }
					// Each insert has its own catch, so a failing row in one table is printed and
					// skipped while the other tables still receive the row (on PostgreSQL only with
					// autosave=always in CONSTR).
					try
					{
                    	res_PSelement.executeUpdate();
                	}
					catch(java.sql.SQLException se)
					{
						System.out.println(se.getMessage());
						
					}
					try
					{
	            	    res_PScelement.executeUpdate();
	    	        }
					catch(java.sql.SQLException se)
					{
						System.out.println(se.getMessage());
					}
					try
					{
						if(res_PSusrIndex != null)
	            			res_PSusrIndex.executeUpdate();
	    	        }
					catch(java.sql.SQLException se)
					{
						System.out.println(se.getMessage());
					}
					// rowCnt counts content lines, failed inserts included, so a commit follows
					// every 100th line.
					if(++rowCnt >= 100)
					{
						res_conn.commit();
						rowCnt = 0;
					}
        	    }
            	else if(mode == STATUS)
        	    {
                	// A status line carries the element ID, a text value and an integer, bound as
                	// parameters 3, 1 and 2 respectively.
                	String res_lineToken[] = res_lines.split("\t");
                	String elementId = res_lineToken[0];
                	res_PScstatus.setString(3, elementId);
                	res_PScstatus.setString(1, res_lineToken[1]);
                	res_PScstatus.setInt(2, Integer.parseInt(res_lineToken[2]));
				
                	try
                	{
					
	                	res_PScstatus.executeUpdate();
						// The counter is shared with the content section, so content and status
						// lines together make up each batch of 100.
						if(++rowCnt >= 100)
						{
							res_conn.commit();
							rowCnt = 0;
						}
					}
					catch(java.sql.SQLException sqlee)
					{
						System.out.println(sqlee.getMessage());
						// A failed status update rolls back the uncommitted batch and ends the
						// file; batches committed earlier stay in the tables.
						isStatusNormal = false;
						res_conn.rollback();
						break;
					}
        	    }
            }//end of 'while'
			// Commits the last batch of fewer than 100 lines; after a status failure it rolls back
			// again, with nothing left pending.
			if(isStatusNormal)
			{
        		res_conn.commit();
				rowCnt = 0;
			}
			else
			{
				res_conn.rollback();
        		rowCnt = 0;
			}
			// Statements close before their connection, and the file reader closes last.
			res_PSelement.close();
            res_PScelement.close();
            res_PScstatus.close();
            if(res_PSusrIndex != null)
            	res_PSusrIndex.close();
            res_conn.close(); 
	        resbuf.close();
			res_calendar = Calendar.getInstance();
			res_CurrDate = res_calendar.getTime();
			System.out.println("End   : (" + res_CurrDate.toString() + ")");
			res_calendar = null;
	        res_CurrDate = null;
			res_calendar = null;
			res_CurrDate = null;
           
        	res_conn = null;
	        res_PSelement = null;
    	    res_PScelement = null;
    	    res_PScstatus = null;
   		}
   		catch (java.lang.ClassNotFoundException cnfe)
   		{
    		// Each failure is only printed; this thread ends while other volume threads keep
    		// running.
    		System.out.print("ClassNotFoundException: ");
    		System.out.println(cnfe.getMessage());
    	}
    	catch (java.io.FileNotFoundException fnfe)
    	{
    		System.out.println("The File IO Exception is : " + fnfe.getMessage());
    	}
    	catch (java.io.IOException ioe)
    	{
    		System.out.println("The IO Exception is : " + ioe.getMessage());
    	}
    	catch (java.sql.SQLException sqle)
    	{
    		// SQL errors from connecting, preparing, binding or committing arrive here and are
    		// printed with a timestamp and stack trace.
    		System.out.println(asysAgent.getCurrentTime());
    		sqle.printStackTrace(System.out);
    	} 
    	catch (Exception ex)
		{
    		System.out.println(asysAgent.getCurrentTime());
    		ex.printStackTrace(System.out);
    	}
  	  }
   	}
}
