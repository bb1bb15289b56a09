/*
 * Holds a product's script file as an ordered list of nameless name/value lines in m_iFile and
 * exchanges it with the server through PROCESS transactions that retrieve, upload or compile it,
 * or fetch and store other text files of the product. Each request method records a code in m_op
 * before sending, and xmitResponse uses that code to decide what to take from a successful reply,
 * such as loading m_iFile or keeping the compile message. Between retrieval and upload, callers
 * edit the list in memory as named function blocks. Each block is opened by a line holding the
 * marker, a space and the name, and is closed by a bare marker line. Edits set m_changed, which a
 * successful uploadFile clears, and the list can also be read from UTF-16 files or split into
 * per-function text by toHashtable.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  This class represents access to the callback VBScripts 
 *  on the Process Product Task Server as part Process Administration
 *  functionality.
 *
 *  <p>By convention this class is named: asysAdmProcProdScripts.
 *
 * @see com.melrelix.base.asysTransact
 *
 * Process Agent Message structure:
 * <br>CONTROL: PROCESS
 *
 *
 * Transaction Descriptions
 *  <br>2253: GetTaskServerScripts
 *  <br>2254: UpdateTaskServerScripts
 *  <br>2255: GetServerSupportFile
 *  <br>2256: UpdateServerSupportFile
 *  <br>2257: CompileVBScript
 *
 */ 
public class asysAdmProcProdScripts extends asysApiBase
{
    /**
     * Code of the last request built: 1 uploadTextFile, 2 retrieveFile, 3 uploadFile, 4
     * compileScript, 5 retrieveTextFile; xmitResponse reads it to decide how to use a successful
     * reply.
     */
    private int m_op;
    
    /**
      *
      * The product ID
     **/
    public String m_id = "";
    /**
      * Retrieve the file from here (i.e. staging)
     **/
    public String m_from = "staging";
    /**
      * The VB Script file
     **/
    public asysParmList m_iFile = new asysParmList();
    /**
      * Did the script change?
     **/ 
    public boolean m_changed = false;
    /**
      * Compile message
     **/ 
    public String m_compileMsg = "";
    
	public asysAdmProcProdScripts( asysConnectBase con )
	{
		// store our api connection
		setConnect(con);
	}
	
    /**
     * Only stores the values; retrieveFile and uploadFile send m_from as their from parameter, and
     * every request sends m_id.
     */
    public void setInfo( String id, String from )
    {
        m_id = id;
        m_from = from;
    }
    
       /**
     *  Retrieves the supporting VB Script file associated with the product.
     *
     *  <p>Result: the file lines are placed in m_iFile
     *
     */
    public int retrieveFile( )
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 2;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMPROD_GETSCRIPTFILE	 );
		p.setValue( "from", m_from );
		
        // On success xmitResponse replaces m_iFile with the reply data and turns each line's
        // leading dots into spaces.
        return xmit(t);
    }
    
    /**
     *  Uploads the supporting VB Script
     *
     */
    public int uploadFile( ) throws Exception
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 3;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMPROD_PUTSCRIPTFILE	 );
		p.setValue( "from", m_from );        
		// The whole current m_iFile is sent as the payload, so it must already hold the edited
		// lines.
		t.m_data = m_iFile;
		
        return xmit(t);    	
    }

    /**
     *  Compile the VBScript
     *
     */
    public int compileScript( Vector lines )
    {
        asysTransact t;
		asysParmList l;
		asysParmNameValue nv;

        m_op = 4;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        // The request carries only the product id as a parameter; the source comes from the lines
        // argument, not from m_iFile.
        createParm( t, m_id, asysCmnd.PROCESS_ADMPROD_COMPILESCRIPT	 );
		
		l = new asysParmList();
		// Each element of lines must be a String; each becomes one nameless entry in the same
		// order, and an empty Vector sends an empty list.
		for( int i=0; i < lines.size(); i++ )
		{
			nv = new asysParmNameValue();
			nv.m_name = "";
			nv.m_value = (String)lines.elementAt(i);
			l.add( nv );
		}
        
		t.m_data = l;
		
        return xmit(t);    	
    }

    /**
     *  Retrieves a supporting text file associated with the product.
     *  
     *  <p>Result: the file lines are placed in m_iFile
     *
     */
    public int retrieveTextFile(String file)
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 5;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMPROD_GETFILE	 );
		// The reply lands in m_iFile, the same field that holds the script file, so any script
		// loaded there is replaced.
		p.setValue( "file", file );
		
        return xmit(t);
    }

    /**
     *  Uploads a supporting text file associated with the product.
     *
     */
    public int uploadTextFile(String file) throws Exception
    {
        asysTransact t;
        asysParmHashtable p;

        m_op = 1;
        t = newTransact( asysCmnd.PROCESS_PROCCMD, "PROCESS" );
        p = createParm( t, m_id, asysCmnd.PROCESS_ADMPROD_PUTFILE	 );
		p.setValue( "file", file );
        
        // Like uploadFile this sends m_iFile as the content, but code 1 has no branch in
        // xmitResponse, so m_changed keeps its value.
        t.m_data = m_iFile;
		
        return xmit(t);    	
    }

     /**
      * Returns the reply's return code; on a nonzero code only the error is recorded and no field
      * changes.
      */
     public int xmitResponse( asysTransact t )
     {
     
         if( t.m_rCode != 0 )
         {
            setLastError( t.m_errMsg, t.m_reason1, t.m_reason2 );
         }
         else
         {
            if( m_op == 2 )
            {
                m_iFile = (asysParmList)t.m_data;
                scrubText();
            }
            else if( m_op == 3 )
            {
                m_changed = false;
            }
            else if( m_op == 4 )
            {
            	// The compile reply carries its text in the parameter named msg, not in the reply
            	// data.
            	asysParmHashtable p = (asysParmHashtable)t.m_parm;
            	m_compileMsg = p.getValue( "msg" );            
            }
            if( m_op == 5 )
            {
                m_iFile = (asysParmList)t.m_data;
                scrubText();
            }
         }
         return( t.m_rCode);
     }
     
     // replace leading dots with spaces
     private void scrubText()
     {
          asysParmNameValue nv;
          StringBuffer sb;
          int count;
          int i;
          int j;
          
          // Counts the run of dots at the start of each line and swaps it for an equal run of
          // spaces, e.g. "..If x" becomes "  If x"; dots after the first other character stay, and
          // a line of only dots becomes only spaces.
          for( i=0; i < m_iFile.count(); i++ )
          {
              nv = (asysParmNameValue)m_iFile.get(i);
              count = 0;
              for( j=0; j < nv.m_value.length(); j++ )
              {                  
                  if( nv.m_value.charAt(j) == '.' )
                  {
                      count++;
                  }
                  else
                  {
                      break;
                  }
              }
              if( count > 0 )
              {
                  sb = new StringBuffer( nv.m_value );
                  sb.delete( 0, count );
                  for( j = 0; j < count; j++ )
                  {
                      sb.insert( 0, " " );
                  }
                  nv.m_value = sb.toString();
              }
          }
     }     
    
    /**
     * Writes every line of m_iFile followed by CR LF, the last line included, then encodes the
     * text with Java's Unicode charset, which produces UTF-16 with a byte-order mark; returns null
     * if anything throws.
     */
    public ByteArrayInputStream makeFileStream()
    {
        java.io.ByteArrayInputStream stream;
        try
        {	
            asysParmNameValue row;
            StringWriter xml = new java.io.StringWriter(2000);           
            
        	for( int i=0; i < m_iFile.count(); i++ )
        	{
        		row = (asysParmNameValue)m_iFile.get(i);	
        		xml.write( row.m_value );
        		xml.write( "\r\n" );
        	} 
        	        	
            // encode as Unicode to keep non-ASCII chars
            stream = new ByteArrayInputStream( xml.toString().getBytes("Unicode") );
                     
    	    return( stream );
    	}
    	catch( Exception e )
    	{
    		return null;
    	}
    }
    
    /**
     * Decodes the bytes with the same Unicode charset and splits on CR and LF; StringTokenizer
     * treats each as a delimiter and yields no empty tokens, so blank lines are lost and only
     * non-empty lines come back.
     */
    private asysParmList makeFileInternal(ByteArrayOutputStream bs) throws Exception
    {
    	StringTokenizer st = new java.util.StringTokenizer(new String(bs.toByteArray(), "Unicode"), "\r\n");
    	String line;
        asysParmList res = new asysParmList();
        asysParmNameValue row;
        
    	while( st.hasMoreTokens() )
    	{
    	    line = st.nextToken();
    		if( line.length() > 0 )
    		{
                row = new asysParmNameValue("", line);
                res.add( row );
    		}
    	} 
    	        
        return( res );
    }     

    /**
     * Reads the file as UTF-16 line by line and appends each line to m_iFile without clearing it,
     * so reading twice doubles the content; returns false on any exception, leaving lines read so
     * far in place.
     */
    public boolean readFromDisk( String file )
    {
        String s;
        
        try
        {
            BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "Unicode" ) );
            
            s = in.readLine();
            asysParmNameValue row;

            while( s != null )
            {
                row = new asysParmNameValue("", s ); 
                m_iFile.add(row);
                s = in.readLine();
            }               
                
            in.close();    

            return true;        
        }
        catch( Exception e )
        {
            return false;
        }
    }
    
    /**
     * Looks for a line exactly equal to the marker, a space and name, then collects every
     * following line, each ended with a newline, up to the next line starting with the marker or
     * the end of file. Returns an empty string when no header matches, and null with the exception
     * message appended to err on failure.
     */
    public String readFunctionFromDisk( String file, String name, StringBuffer err )
    {
        String s;
        
        try
        {
            boolean inFunc = false;
            String tst = "//@@@@@ " + name;
            StringBuffer ret = new StringBuffer();
            BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( file ), "Unicode" ) );
            
            s = in.readLine();

            while( s != null )
            {
                if( inFunc == false )
                {
                    if( s.equals(tst) )
                    {
                        inFunc = true;
                    }
                }
                else
                {
                    if( s.startsWith("//@@@@@") )
                    {
                        break;
                    }
                    ret.append( s );
                    ret.append( "\n" );
                }
                s = in.readLine();
            }
                
            in.close();    

            return ret.toString();        
        }
        catch( Exception e )
        {
            err.append( e.getMessage() );
            return null;
        }
    }
    
    public Vector getFunction( String name )
    {
        Vector ret = new Vector();
            
        int pos = findFunction(name);
        if( pos > -1 )
        {
            int len = findFunctionLen(pos);
            asysParmNameValue nv;
            len -= 2;                
            pos++;
            
            for( int i=0; i < len; i++ )
            {   
                nv = (asysParmNameValue)m_iFile.get(pos+i);
                ret.addElement( nv.m_value );
            }
        }
        return ret;
    }

    /**
     * Works as remove-then-append, so an existing block moves to the end of m_iFile and an absent
     * name just adds a new block; m_changed is set in either case, and lines must hold Strings.
     */
    public void updateFunction(String name, Vector lines)
    {
        m_changed = true;
        int pos = findFunction(name);
        
        if( pos != -1 )
        {
            // remove the existing function, the new lines are appended at the end
            int len = findFunctionLen(pos);

            // Removing at the same index len times deletes header, body and closing marker,
            // because later entries shift down after each removal.
            for( int i=0; i < len; i++ )
            {   
                m_iFile.m_items.removeElementAt(pos);
            }        
        }

        m_iFile.add( new asysParmNameValue("", "//@@@@@ " + name ) );
        
        for( int i=0; i < lines.size(); i++ )
        {
            m_iFile.add( new asysParmNameValue("", (String)lines.elementAt(i) ) );
        }

        m_iFile.add( new asysParmNameValue("", "//@@@@@") );
    }
    
    /**
     * Deletes the header, body and closing marker of the first block with this name; m_changed is
     * set only when one is found.
     */
    public void deleteFunction(String name)
    {
        int pos = findFunction(name);

        if( pos != -1 )
        {
            m_changed = true;
            int len = findFunctionLen(pos);
    
            for( int i=0; i < len; i++ )
            {   
                m_iFile.m_items.removeElementAt(pos);
            }        
        }        
    }    
    
   /**
    * Only the header line is replaced, at the same index, by one carrying the new name; the body
    * and closing marker stay as they are.
    */
   public void renameFunction( String oldName, String newName )
    {
        int pos = findFunction(oldName);
        if( pos > -1 )
        {
            m_changed = true;
            m_iFile.m_items.removeElementAt( pos );
            m_iFile.m_items.insertElementAt( new asysParmNameValue("", "//@@@@@ " + newName), pos );
        }
    }
    
    /**
     * Returns the index of the first line exactly equal to the marker, one space and name, or -1;
     * a header with extra spaces does not match.
     */
    private int findFunction(String name)
    {
        String tst = "//@@@@@ " + name;
        asysParmNameValue nv;
        
        for( int i=0; i < m_iFile.count(); i++ )
        {
            nv = (asysParmNameValue)m_iFile.get(i);
            if( nv.m_value.equals( tst ) )
            {
                return i;
            }
        }
        
        return -1;
    }
        
    /**
     * Counts lines from the header at start through the first bare closing marker, both included.
     * Example: header at 2 and marker at 5 gives 4. Without a closing marker the count runs to the
     * end of m_iFile.
     */
    private int findFunctionLen(int start)
    {
        asysParmNameValue nv;
        
        start++;
        int len = 1;
        
        for( int i=start; i < m_iFile.count(); i++ )
        {
            len++;
            nv = (asysParmNameValue)m_iFile.get(i);
            if( nv.m_value.equals( "//@@@@@" ) )
            {
                break;
            }
        }
        
        return len;
    }
    
    /**
     * Builds a new object on the same connection with new name/value entries holding this object's
     * names and values, so assigning to the copy's entries leaves these untouched; m_id, m_from
     * and the other fields keep their defaults.
     */
    public asysAdmProcProdScripts makeCopy()
    {
        asysAdmProcProdScripts ret = new asysAdmProcProdScripts( getConnect() );
        asysParmNameValue nv;
        for( int i=0; i < m_iFile.count(); i++ )
        {
            nv = (asysParmNameValue)m_iFile.get(i);
            ret.m_iFile.m_items.addElement( new asysParmNameValue( nv.m_name, nv.m_value ));
        }
        return ret;
    }
    
    /**
     * Walks m_iFile and stores each block's body, lines joined with newlines, in map under the
     * name after its header, skipping blocks with no lines. Marker lines alternate between opening
     * and closing through inFunc, so any marker line closes an open block.
     */
    public void toHashtable( Hashtable map, String actionFile, Hashtable actions )
    {
        boolean inFunc = false;
        String func = "";
        StringBuffer lines = new StringBuffer();
        asysParmNameValue nv;
        String funcRef;
        int pos;
        
        for( int i=0; i < m_iFile.count(); i++ )
        {
            nv = (asysParmNameValue)m_iFile.get(i);
            
            if( nv.m_value.startsWith("//@@@@@") )
            {
                 // starting func or ending it?
                 if( inFunc )
                 {
                     if( lines.length() > 0 )
                     {
                         map.put( func, lines.toString() );
                     }
                     inFunc = false;
                 }
                 else
                 {
                     // Index 8 is the length of the marker plus its space, so this strips the
                     // header prefix before the name is trimmed.
                     func = nv.m_value.substring(8);
                     func = func.trim();
                     inFunc = true;
                     lines.setLength(0);
                 }
            }
            else if( inFunc )
            {
                 lines.append( nv.m_value );
                 lines.append( "\n" );
                 
                 // look for a callback reference, which should be a "__" within our string
                 pos = nv.m_value.indexOf("__");
                 
                 // Only the first "__" on a line is examined. Example: "x = __Notify(a)" leaves
                 // "Notify(a)", the "(" at 6 gives the key "__Notify", and that body is read from
                 // actionFile under its own header unless actions already holds it.
                 if( pos >= 0 )
                 {
                      funcRef = nv.m_value.substring(pos+2, nv.m_value.length() );
                      pos = funcRef.indexOf("(");
                      

                      // A position of 0 means "__(" with no name, which is ignored, as is a
                      // reference with no "(".
                      if( pos > 0 )
                      {
                          funcRef = "__" + funcRef.substring(0,pos);
                          if( !actions.containsKey(funcRef) )
                          {
                              StringBuffer err = new StringBuffer();
                              String s = readFunctionFromDisk( actionFile, funcRef, err );
                              // A missing or unreadable action leaves actions unchanged, and the
                              // error text collected in err is not used.
                              if( s != null && s.length() > 0 )
                              {
                                  actions.put( funcRef, s );
                              }
                          }
                      }
                 }
            }
        }
    }
}
