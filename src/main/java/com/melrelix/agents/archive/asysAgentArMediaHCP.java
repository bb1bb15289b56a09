/*
 * Stores, reads and deletes archive files on one or more HCP nodes over HTTP, through an
 * HCPInterface that initialize builds from the property table. Reads download each object into a
 * uniquely named file under TEMPDIR/GET and hand the caller an open stream on it. The file is then
 * queued on a GetDeleter thread that removes it once it is older than DELETEDAGE. Writes are
 * prepared first: handlePreparePut picks a hash directory and a PUT staging path. handlePut then
 * uploads each file to its own key, or in batch mode concatenates a list into one bundle object,
 * and rewrites the member keys to "bundle,offset,size". A NodeChecker thread polls every node
 * every five seconds to keep the set of unreachable nodes used by getTimer. Both threads live in a
 * Hashtable stored in m_scheduler.m_conMngr, so initialize or startServices must run before any
 * handler that calls addDeleterPath or isBadConnection.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.client.HttpClient;

/**
 * Media agent that reads, writes and deletes archive files on HCP storage.
 */

public class asysAgentArMediaHCP extends asysAgentArMedia {
  /**
   * Semicolon-separated list of node URLs; initialize splits it into allNodes and also passes the
   * whole string to the HCPInterface constructor.
   */
  private String                  m_baseUrl             = "";
  /**
   * Prefix joined with "/" in front of every object key; initialize trims it and strips one
   * trailing slash, so "arch/" becomes "arch" and keys become "arch/<key>".
   */
  private String                  m_basedir             = "";
  /**
   * Number of hash directories that new untargeted files rotate through; currHash wraps modulo
   * this value, so with 10 it runs 0..9 and then returns to 0. A HASHDIRS value that does not
   * parse leaves the default.
   */
  private int                     m_hashDirs            = 10; //default =10
  private int                     m_secureType          = 1;
  private String                  m_secureUser          = "";
  private String                  m_securePswd          = "";
  private String                  m_secureDomain        = "";
  private String                  m_secureServer        = "";
  private String                  m_tempDir             = "";
  /**
   * Passed with m_retryWait to every m_http get and put; initialize sets it to the node count and
   * then to RETRIES when that property is present.
   */
  private int                     m_retries             = 10;
  private int                     m_retryWait           = 5000;
  /**
   * Trimmed RETENTION text, set only when it parses as an integer; it is handed to the
   * HCPInterface constructor.
   */
  private String                  m_retention           = "";       // Retention period
  /**
   * Becomes true only when PRIVILEGED is TRUE or YES in any letter case.
   */
  public boolean                  m_privileged_delete   = false;
  /**
   * One NodeTimer per BASEURL entry, in configured order. NodeChecker holds this same Vector by
   * reference, and getTimer walks it round-robin.
   */
  private Vector                  allNodes              = new Vector();
  /**
   * Always kept in 0..size-1 by the modulo after each increment in getTimer, so the next search
   * starts just past the last node tried.
   */
  private int                     m_pos;                            //iterator used in load-balancing
  private int                     m_hash;
  private int                     currNode              = 0;
  /**
   * Shared by every prepare call for untargeted files; the synchronized handlePreparePut keeps the
   * read-and-advance from interleaving.
   */
  private int                     currHash              = 0;        // next hash directory for new files
  private HCPInterface            m_http;
  /**
   * SimpleDateFormat pattern from DATEFORMAT; when empty, getDateFormat returns "" and keys get no
   * date level.
   */
  private String                  m_dateformat          = "";       // Date format used for the hash directory names
  private Boolean                 bIsInitialized        = false;
  private String                  sEncodedUserName;
  private String                  sEncodedPassword;
  private String                  sHCPURLFilePath;
  private HttpClient              mHttpClient;
  /**
   * This and the next two values go to the HCPInterface constructor; idleTimeout is applied
   * afterwards through setIdleTimeout.
   */
  private int                     m_connTimeOut         = 10000;
  private int                     maxTotalConnections   = 200;
  private int                     maxHostConnections    = 20;
  private int                     idleTimeout           = 2 * 60;
  /**
   * Set from BATCH. When true, handlePreparePut prefixes plain list entries with MERGEFILETO## and
   * handlePut uploads a list as one concatenated bundle.
   */
  private boolean                 m_bBatch              = false;
  /**
   * Minimum age before GetDeleter removes a queued temp file. DELETEDAGE is read in seconds and
   * multiplied by 1000, so 60 gives 60000. It defaults to 3600000 (one hour) when absent or
   * unparseable.
   */
  private long                    m_deletedAge          = 0L;         //in milliseconds
  /**
   * Set from FILESYSTEMKB; when true, handleGetInfo divides the byte figures from getSpace by
   * 1024.
   */
  private boolean                 m_kb                  = false;

  /**
   * Pairs a temp-file path with the wall-clock time it was queued, so GetDeleter can compare its
   * age against m_deletedAge.
   */
  private class ObjTimer {
    public String m_name = "";
    public long   m_time;

    public ObjTimer( String s ) {
      m_name = s;
      m_time = System.currentTimeMillis();
    }
  }

  /**
   * Starts the round-robin position at zero; all configuration and thread startup happen later in
   * initialize.
   */
  public asysAgentArMediaHCP() {
    m_pos = 0;
    m_hash = 0;
  }

  @Override
  public void stop() {
    // Locks on the scheduler because the thread table in m_conMngr is shared by every agent using
    // it. Both threads are told to stop and the table is cleared, so a later startServices or
    // initialize builds fresh threads instead of reusing stopped ones.
    synchronized( m_scheduler ) {
        if( m_scheduler.m_conMngr != null ) {
            Hashtable threads = ( Hashtable ) m_scheduler.m_conMngr;
            GetDeleter delThread = ( GetDeleter ) threads.get( "THREAD_GETDELETER" );
            NodeChecker checkThread = ( NodeChecker ) threads.get( "THREAD_NODECHECKER" );
            if( delThread != null ) {
              delThread.stop();
              delThread = null;
              System.out.println( "GetDeleter stopped()" );
            }
            if( checkThread != null ) {
              checkThread.stop();
              checkThread = null;
            }
            m_scheduler.m_conMngr = null;
        }
      }
      m_thread.stop();
  }

  public void startServices() {
    m_thread.run();

    // Rebuilds the shared thread table only when stop or nothing else has left it empty, under the
    // same lock and keys that initialize uses. A second agent on the same scheduler therefore
    // reuses the existing threads.
    synchronized( m_scheduler ) {
      if( m_scheduler.m_conMngr == null ) {
        Hashtable threads = new Hashtable();
        GetDeleter delThread = new GetDeleter();
        NodeChecker checkThread = new NodeChecker( allNodes, this.m_basedir, this.m_http );

        threads.put( "THREAD_GETDELETER", delThread );
        threads.put( "THREAD_NODECHECKER", checkThread );
        System.out.println( "GetDeleter started()" );
        System.out.println( "NodeChecker started()" );
        m_scheduler.m_conMngr = threads;
      }
    }
  }

  /**
   * Holds one node URL; m_server is the key NodeChecker uses in its set of unreachable nodes.
   */
  public class NodeTimer {
    public String m_server;

    public NodeTimer( String server ) {
      m_server = server;
    }
  }

  public NodeTimer getTimer() {
    // Tries at most allNodes.size() nodes, starting at m_pos and advancing it past each one tried.
    // Example: with 3 nodes, m_pos 1, node 1 bad and node 2 good, it returns node 2 and leaves
    // m_pos at 0. It returns null when every node is marked bad or the list is empty.
    NodeTimer nTimer = null;

    for( int i = 0; i < allNodes.size(); i++ ) {
      NodeTimer tTimer = ( NodeTimer ) allNodes.elementAt( m_pos++ );
      m_pos %= allNodes.size();
      if( !isBadConnection( tTimer ) ) {
        nTimer = tTimer;
        break;
      }
    }

    return nTimer;
  }

  public boolean isBadConnection( NodeTimer nTimer ) {
    // Answers from the NodeChecker's last poll rather than contacting the node, so a status can be
    // up to one polling interval old.
    Hashtable threads = ( Hashtable ) m_scheduler.m_conMngr;
    NodeChecker checkThread = ( NodeChecker ) threads.get( "THREAD_NODECHECKER" );
    return checkThread.isBadConnection( nTimer.m_server );
  }

  /**
   * Background thread that deletes downloaded temp files after a delay instead of right away.
   * Paths are appended in arrival order, so the head of m_list is always the oldest entry.
   */
  private class GetDeleter implements Runnable {
    private Vector  m_list;
    private boolean keepGoing = false;

    /**
     * Synchronized with delete so the queue is never appended to while it is being drained.
     */
    public synchronized void addPath( String path ) {
      ObjTimer timer = new ObjTimer( path );
      m_list.addElement( timer );
    }

    public synchronized void stop() {
      keepGoing = false;
    }

    public synchronized void delete( boolean isForce ) {
      // Removes entries from the front while they are older than m_deletedAge, or all of them when
      // isForce is set. With a one-hour age, a file queued at time 0 survives a pass at 3000000 ms
      // and is deleted on the first pass after 3600000 ms.
      long now = System.currentTimeMillis();
      while( m_list.size() > 0 ) {
        ObjTimer tempGetFile = ( ObjTimer ) m_list.elementAt( 0 );

        // Because entries are in insertion order, the first entry that is too young means every
        // later one is too, so the loop can stop there.
        if( isForce || ( ( now - tempGetFile.m_time ) > m_deletedAge ) ) {
          try {
            File file = new File( tempGetFile.m_name );
            file.delete();
          }
          catch( Exception ex ) { }
        }
        else {
          break;
        }
        // The entry is dropped even if File.delete failed or threw; no later pass retries that
        // path.
        m_list.removeElementAt( 0 );
      }
    }

    @Override
    public void run() {
      // Polls every five seconds; after stop the loop ends once the current sleep finishes.
      while( keepGoing ) {
        try {
          Thread.currentThread()
              .sleep( 5000 );
          delete( false );
        }
        catch( Exception ex ) { }
      }
      // After the loop ends, a forced pass deletes everything still queued, whatever its age.
      delete( true );
    }

    /**
     * Starting the thread in the constructor means constructing a GetDeleter also starts it;
     * initialize and startServices rely on this.
     */
    public GetDeleter() {
      m_list = new Vector();
      keepGoing = true;

      Thread thread = new Thread( this );
      thread.start();
    }
  }

  // Clean up the temp directories
  @Override
  protected void terminate() {
    // Removes regular files directly inside TEMPDIR/GET and TEMPDIR/PUT; subdirectories and their
    // contents are left alone.
    String szFile = m_tempDir + "/GET";
    File f = new File( szFile );
    if( f.isDirectory() ) {
      File[] files = f.listFiles();
      for( int i = 0; i < files.length; i++ ) {
        if( files[i].isFile() )
          {
          File f2 = files[i].getAbsoluteFile();
          f2.delete();
        }
      }
    }
    szFile = m_tempDir + "/PUT";
    f = new File( szFile );
    if( f.isDirectory() ) {
      File[] files = f.listFiles();
      for( int i = 0; i < files.length; i++ ) {
        if( files[i].isFile() )
          {
          File f2 = files[i].getAbsoluteFile();
          f2.delete();
        }
      }
    }
  }

// Start thread to monitor HCP nodes
  public class NodeChecker implements Runnable{
    /**
     * Same Vector object as the agent's allNodes, so nodes added to it later are also polled.
     */
    private Vector       nodeList      = null;
    private boolean      keepGoing     = true;
    private String       baseDir       = "";
    /**
     * Keys are node URLs whose last status check failed; the value is unused. Because it is a
     * Hashtable, each call from request threads is synchronized against the checker's updates.
     */
    private Hashtable    badConnections  = new Hashtable();
    private HCPInterface httpHandle      = null;

    /**
     * Starts its polling thread, named HcpNodeChecker, as soon as it is constructed.
     */
    public NodeChecker(Vector nodes, String baseDirectory, HCPInterface http){
      this.nodeList = nodes;
      this.baseDir = baseDirectory;
      this.httpHandle = http;
      this.keepGoing = true;

      Thread thread = new Thread(this, "HcpNodeChecker");
      thread.start();
    }

    public boolean isBadConnection(String server){
      return this.badConnections.containsKey( server );
    }

    public synchronized void stop() {
      this.keepGoing = false;
    }

    /**
     * Polls every node with checkHCPStatus against the agent's m_basedir. A success clears the
     * node from the bad set, so a recovered node is usable again after one good poll. A failure
     * logs the reason written into buff and marks the node bad.
     */
    public void check(){
      StringBuffer buff;
      for(Enumeration nodes = nodeList.elements() ; nodes.hasMoreElements() ;) {
        NodeTimer server = (NodeTimer)nodes.nextElement();
        buff = new StringBuffer();
        if( httpHandle.checkHCPStatus( server, m_basedir, buff ) ){
          this.badConnections.remove(server.m_server);
        }
        else{
          System.out.println( "NodeChecker - " + buff.toString() + " ("+server.m_server+")" );
          this.badConnections.put(server.m_server, "");
        }
      }
    }

    @Override
    public void run(){
      // Sleeps five seconds between passes; any exception is printed with a timestamp and the loop
      // keeps running until stop.
      while( this.keepGoing ){
        try{
            Thread.sleep(5000);
            this.check();
        }
        catch( Exception ex ){
          System.err.println( asysAgent.getCurrentTime() );
          ex.printStackTrace();
        }
      }
    }

    public NodeChecker() {
      this.keepGoing = true;

      Thread thread = new Thread(this);
      thread.start();

    }

  }

  /*
  * Get Retention period
  */
  private long getRetention( StringBuffer parmBuf, StringBuffer keyBuf ){
    // Strips a "$RETENTION$" marker from the ';'-separated parmBuf and takes the matching value
    // out of keyBuf. Example: "$RETENTION$;zip" with key "365;abc" returns 365 and leaves "zip"
    // and "abc". Example: "zip;$RETENTION$" with "abc;365" finds the marker at index 1, takes
    // keyParts[1] = 365, and leaves "zip;" and "abc". Without the marker it returns 0 and changes
    // neither buffer.
    try{
      long      retentionValue = 0L;
      String    parmStr        = parmBuf.toString();
      String    keyStr         = keyBuf.toString();

      if( parmStr.indexOf( "$RETENTION$" ) > -1 ){
        String[] parts            = split( parmStr, ";" );
        int      i                = 0;

        parmBuf.delete( 0, parmBuf.length() );
        for( i = 0; i < parts.length; i++ ){
          if( parts[i].trim().equalsIgnoreCase( "$RETENTION$" ) ){
            // Temporarily holds the marker's position, not a retention value; a position above 0
            // selects the second key part below.
            retentionValue = i;
          }
          else{
            if ( i == (parts.length-1) )
              parmBuf.append( parts[i] );
            else
              parmBuf.append( parts[i] ).append( ";" );
          }
        }

        String[] keyParts = split( keyStr, ";" );

        keyBuf.delete( 0, keyBuf.length() );
        try{
          if( retentionValue > 0 ){
            retentionValue = Long.valueOf( keyParts[1].trim() )
                .longValue();
            keyBuf.append( keyParts[0] );
          }
          else{
            retentionValue = Long.valueOf( keyParts[0].trim() )
                .longValue();
            if ( keyParts.length > 1 )
              keyBuf.append( keyParts[1] );
          }
        }
        catch( Exception ex ){
          System.err.println( asysAgent.getCurrentTime() );
          ex.printStackTrace();
          // A missing or non-numeric value gives 0, and keyBuf stays empty because it was cleared
          // before parsing.
          retentionValue = 0L;
        }
      }

      return retentionValue;

    }
    catch( NullPointerException npe ){
      throw( npe );
    }

  }

  private String[] split( String input, String delimiter ){
    // StringTokenizer drops empty tokens, so "a;;b" yields ["a","b"] and an empty input yields an
    // empty array.
    Vector tokens = new Vector();
    final StringTokenizer tokenizer = new StringTokenizer(input, delimiter);
    while (tokenizer.hasMoreTokens()) {
        final String token = tokenizer.nextToken();
        tokens.add(token);
    }
    final String[] ret = new String[tokens.size()];
    for (int i = 0; i < tokens.size(); i++) {
        ret[i] = (String) tokens.get(i);
    }
    return ret;
  }

  @Override
  protected void initialize( Hashtable props ) throws Exception {

    // Each property is read into a field before the HCPInterface and the threads are built,
    // because NodeChecker captures allNodes, m_basedir and m_http at construction time.
    m_basedir = ( String ) props.get( "BASEDIR" );
    if( m_basedir == null ) {
      m_basedir = "";
    }
    else {
      m_basedir = m_basedir.trim();
    }
    if( m_basedir.length() > 0 && m_basedir.charAt( m_basedir.length() - 1 ) == '/' ) {
      m_basedir = m_basedir.substring(0, m_basedir.length()-1);
    }

    String dirs = ( String ) props.get( "HASHDIRS" );
    if( dirs != null ) {
      try {
        m_hashDirs = Integer.parseInt( dirs );
      }
      catch( Exception ex ) {
      }
    }

    m_baseUrl = ( String ) props.get( "BASEURL" );
    // SECURETYPE is parsed with no guard, so a missing or non-numeric value makes initialize throw
    // before the interface or the threads exist.
    m_secureType = Integer.parseInt( ( String ) props.get( "SECURETYPE" ) );
    m_secureUser = ( String ) props.get( "SECUREUSER" );
    m_securePswd = ( String ) props.get( "SECUREPSWD" );
    m_secureDomain = ( String ) props.get( "SECUREDOMAIN" );
    m_secureServer = ( String ) props.get( "SECURESERVER" );

    // When set, TEMPDIR gets GET and PUT subdirectories created on demand for downloaded and
    // staged files.
    m_tempDir = ( String ) props.get( "TEMPDIR" );
    String privileged = ( String ) props.get( "PRIVILEGED" );
    if( privileged != null && ( privileged.equalsIgnoreCase( "TRUE" ) || privileged.equalsIgnoreCase( "YES" ) ) ) {
      m_privileged_delete = true;
      m_log.debug( 0, "Initializing privileged : %1", privileged, "" );
    }
    //Create the temp directories if they don't exist
    if( m_tempDir != null && m_tempDir.trim()
        .length() > 0 ) {
      try {
        // Removes one trailing slash so the later joins with File.separator do not double it.
        if( m_tempDir.charAt( m_tempDir.length() - 1 ) == '/' ) {
          m_tempDir = m_tempDir.substring(0, m_tempDir.length()-1);
        }

        String szFile = m_tempDir + File.separator + "GET";
        File abstractFile = new File( szFile );
        if( !abstractFile.exists() ) {
          abstractFile.mkdirs();
        }
        szFile = m_tempDir + File.separator + "PUT";
        abstractFile = new File( szFile );
        if( !abstractFile.exists() ) {
          abstractFile.mkdirs();
        }
      }
      catch( Exception ex ) {
      }
    }
    else {
      m_tempDir = "";
    }

    String value;
    String batch = ( String ) props.get( "BATCH" );

    // Any parse failure not caught locally in this block jumps to the warning below and skips
    // every setting after it, including DELETEDAGE.
    try {
      value = ( String ) props.get( "RETRYWAIT" );
      if( value != null && value.length() > 0 ) {
        try {
          m_retryWait = Integer.parseInt( value );
        }
        catch( Exception ex ) {
          m_log.debug( 1, "Initializing warning : %1", ex.getMessage(), "" );
        }
      }

      // A parse failure sets the inherited m_retentionPeriod to -2, which handlePut treats as "no
      // default retention"; m_retention is only set when parsing succeeds.
      value = ( String ) props.get( "RETENTION" );
      try {
        if( value != null ) {
          m_retentionPeriod = Integer.parseInt( value.trim() );
          m_retention = value.trim();
        }
      }
      catch( Exception e ) {
        m_retentionPeriod = -2;
      }
      value = ( String ) props.get( "TIMEOUT" );
      if( value != null ) {
        try {
          m_connTimeOut = Integer.parseInt( value );
        }
        catch( Exception ex ) {
          m_log.debug( 1, "Initializing warning : %1", ex.getMessage(), "" );
        }
      }

      value = ( String ) props.get( "MAXTOTALCONNECTIONS" );
      if( value != null ) {
        try {
          maxTotalConnections = Integer.parseInt( value );
        }
        catch( Exception ex ) {
          m_log.debug( 1, "Hcap Initializing warning : %1", ex.getMessage(), "" );
        }
      }

      value = ( String ) props.get( "MAXHOSTCONNECTIONS" );
      if( value != null ) {
        try {
          maxHostConnections = Integer.parseInt( value );
        }
        catch( Exception ex ) {
          m_log.debug( 1, "Hcap Initializing warning : %1", ex.getMessage(), "" );
        }
      }

      value = ( String ) props.get( "IDLETIMEOUT" );
      if( value != null ) {
        try {
          idleTimeout = Integer.parseInt( value );
        }
        catch( Exception e ) {
          m_log.debug( 1, "Hcp Initializing warning : %1", e.getMessage(), "" );
        }
      }

      value = ( String ) props.get( "FILESYSTEMKB" );
      if( value != null && ( value.equalsIgnoreCase( "TRUE" ) || value.equalsIgnoreCase( "YES" ) ) ) {
        m_kb = true;
      }

      //Create a table of the "n" number of nodes.
      StringTokenizer tokenizer = new StringTokenizer( m_baseUrl, ";" );
      while( tokenizer.hasMoreTokens() ) {
        String node = tokenizer.nextToken();
        NodeTimer timer = new NodeTimer( node );
        allNodes.addElement( timer );
      }
      // Defaults the retry count to the node count, for example 3 for three URLs. RETRIES is
      // parsed without a local catch.
      m_retries = allNodes.size();
      value = ( String ) props.get( "RETRIES" );
      if( value != null && value.length() > 0 )
      m_retries = Integer.parseInt( value );

      value = ( String ) props.get( "DATEFORMAT" );
      if( value != null && value.length() > 0 ) {
        m_dateformat = value;
      }
      if( batch != null && ( batch.equalsIgnoreCase( "TRUE" ) || batch.equalsIgnoreCase( "YES" ) ) ) {
        m_bBatch = true;
      }

      // If the enclosing block is cut short earlier, m_deletedAge stays 0, and GetDeleter removes
      // each queued file at its next five-second pass.
      value = ( String ) props.get( "DELETEDAGE" );
      if( value != null ) {
        try {
          m_deletedAge = Long.parseLong( value );
          m_deletedAge *= 1000;
        }
        catch( Exception ex ) {
          m_deletedAge = 3600000L;
        }
      }
      else {
        m_deletedAge = 3600000L;
      }

    }
    catch( Exception ex ) {
      m_log.debug( 0, "Initializing warning : %1", ex.getMessage(), "" );
    }

    // Instantiate the HCP interface used to move data into and out of HCP.
    m_http = new HCPInterface( this, m_baseUrl, m_retention, m_secureType, m_secureUser, m_securePswd, m_secureDomain, m_secureServer, m_tempDir,
        m_connTimeOut, maxTotalConnections, maxHostConnections );
    // The idle timeout is applied after construction because the constructor does not take it.
    m_http.setIdleTimeout( idleTimeout );

    //Start thread for deleting
    synchronized( m_scheduler ) {
      // Only the first agent to reach this point on a given scheduler creates the threads. Because
      // GetDeleter is an inner class of that agent, every agent sharing the scheduler gets that
      // first agent's m_deletedAge. In the same way, NodeChecker uses the first agent's node list,
      // base directory and HCPInterface.
      if( m_scheduler.m_conMngr == null ) {
        Hashtable threads = new Hashtable();
        GetDeleter delThread = new GetDeleter();
        NodeChecker checkThread = new NodeChecker( allNodes, this.m_basedir, this.m_http );
        threads.put( "THREAD_GETDELETER", delThread );
        threads.put( "THREAD_NODECHECKER", checkThread );
        m_scheduler.m_conMngr = threads;
        System.out.println( "GetDeleter started()" );
        System.out.println( "NodeChecker started()" );
      }
    }

  }

  private void addDeleterPath( String strPath ) {
    // Looks up the shared deleter so the file is removed after m_deletedAge rather than at once,
    // giving the caller time to read the stream opened on it.
    Hashtable threads = ( Hashtable ) m_scheduler.m_conMngr;
    GetDeleter delThread = ( GetDeleter ) threads.get( "THREAD_GETDELETER" );

    delThread.addPath( strPath );

  }

  @Override
  protected void handleGet( asysTransact t,
      boolean isList ) {
    // For a single file, downloads to TEMPDIR/GET/<last key segment>_<millis>_<thread id>, then
    // applies any filter and opens a stream on the result. It responds with type 3 and queues the
    // file for delayed deletion. For example, key "arch/vol1/0/u1.bin" downloads to
    // ".../GET/u1.bin_<millis>_<tid>". The time and thread id keep concurrent gets of the same key
    // from sharing a file.
    StringBuffer err = new StringBuffer();
    String key = "";
    if( !isList ) {
      asysParmFile pf = ( asysParmFile ) t.m_data;

      if( m_basedir.length() <= 0 )
        key = pf.m_key;
      else
        key = m_basedir + "/" + pf.m_key;

      try {
        int idx = key.lastIndexOf( "/" );
        String tempFile = m_tempDir + File.separator + "GET" + File.separator
            + key.substring( idx + 1, key.length() ) + "_" + System.currentTimeMillis() + "_" + Thread.currentThread()
            .getId();
        //if it is segmented retrieve append the size of segment to key.

        if( pf.m_filters.equals( "$SEGMENT$" ) ) {
          // For a segment read, the text after the first comma in m_filterParms is the segment
          // size, and the whole parameter string is appended to the key. "100,250" sets m_size to
          // 250 and turns "arch/b.bin" into "arch/b.bin,100,250", matching the form batch put
          // writes.
          int idx2 = pf.m_filterParms.indexOf( "," );
          long segSize = Long.parseLong( pf.m_filterParms.substring( idx2 + 1 )
              .trim() );

          pf.m_size = segSize;
          key = key + "," + pf.m_filterParms;

        }

        //perform the get operation
        if( !m_http.get( 1, m_retries, m_retryWait, tempFile, key, err ) ) {
          m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
              err.toString(), key );
          // Statistics use getVolume of the key without the base directory, so the first path
          // segment is counted as the volume.
          m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: " + err.toString() );
          return;
        }
        String fileName = tempFile;
        try {
          //this should not be executed if it is a segmentation
          //strings beginning with "$" are reserved filters, added for functionality such as retetion
          if( pf.m_filters.length() > 0 && !( pf.m_filters.equals( "$SEGMENT$" ) ) ) {
            // The filter writes a new file and returns its name. A null or empty name ends the
            // request here without another response from this method.
            fileName = handleGetFilter( t, tempFile, pf.m_filters, pf.m_filterParms );

            if( fileName == null || fileName.length() < 1 ) {
              return;
            }
            // The raw download is queued for cleanup because only the filtered output is handed to
            // the caller.
            addDeleterPath( tempFile );
          }
        }
        catch( Exception ex ) {
          m_log.debug( 4, "filtering warning : %1", ex.getMessage(), "" );
          throw ex;
        }
        catch( Throwable th ) {
          throw new Exception( th );
        }

        File abstractFile = new File( fileName );
        FileInputStream stream = new FileInputStream( abstractFile );
        pf.setStream( stream );
        // m_size is replaced with the real file length, which also overrides the segment size set
        // above.
        pf.m_size = abstractFile.length();
        t.m_type = 3;
        m_parent.respond( t );
        m_volStatus.updateReads( getVolume( pf.m_key ), 1 );

        //Add the temp file to the deleter thread for clean up later rather than delete immediately
        //It may be possible that the process is not read to parse it
        addDeleterPath( fileName );
        return;
      }
      catch( Exception ex ) {
        m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
            ex.getMessage(), key );
        m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: " + ex.getMessage() );
        return;
      }
    }
    else {
      // A list read is all or nothing: each entry is downloaded in order. On the first failure,
      // the streams already opened for earlier entries are closed, one error reply goes out, and
      // the method returns. Only when every entry succeeds is a single type 4 reply sent.
      asysParmList parms = ( asysParmList ) t.m_data;

      for( int idx = 0; idx < parms.count(); idx++ ) {
        asysParmFile pf = ( asysParmFile ) parms.get( idx );

        if( m_basedir.length() <= 0 )
          key = pf.m_key;
        else
          key = m_basedir + "/" + pf.m_key;

        try {
          int ind = key.lastIndexOf( "/" );
          String tempFile = m_tempDir + File.separator + "GET" + File.separator + key.substring( ind + 1, key.length() ) + "_" + System.currentTimeMillis() + "_"
              + Thread.currentThread()
              .getId();
          //if it is segmented retrieve append the size of segment to key.
          if( pf.m_filters.equals( "$SEGMENT$" ) ) {
            int idx2 = pf.m_filterParms.indexOf( "," );
            long segSize = Long.parseLong( pf.m_filterParms.substring( idx2 + 1 )
                .trim() );

            pf.m_size = segSize;
            key = key + "," + pf.m_filterParms;

          }
          if( !m_http.get( 1, m_retries, m_retryWait, tempFile, key, err ) ) {
            // Only entries before idx have streams at this point; the failing entry never opened
            // one.
            for( int x = 0; x < idx; x++ ) {
              pf = ( asysParmFile ) parms.get( x );
              try {
                pf.m_stream.close();
              }
              catch( Exception ex ) {
              }
            }
            m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
                err.toString(), key );
            m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: " + err.toString() );
            return;
          }

          String fileName = tempFile;
          try {
            if( pf.m_filters.length() > 0 && !( pf.m_filters.equals( "$SEGMENT$" ) ) ) {
              fileName = handleGetFilter( t, tempFile, pf.m_filters, pf.m_filterParms );
              if( fileName == null || fileName.length() == 0 )
                return;
              addDeleterPath( tempFile );
            }
          }
          catch( Exception ex ) {
            m_log.debug( 4, "filtering warning : %1", ex.getMessage(), "" );
            throw ex;
          }
          catch( Throwable th ) {
            throw new Exception( th );
          }

          File abstractFile = new File( fileName );
          FileInputStream stream = new FileInputStream( abstractFile );
          pf.setStream( stream );
          pf.m_size = abstractFile.length();
          m_volStatus.updateReads( getVolume( pf.m_key ), 1 );
          //Add the temp file to the deleter thread for clean up later rather than delete immediately
          //It may be possible that the process is not read to parse it
          addDeleterPath( fileName );
        }
        catch( Exception ex ) {
          for( int x = 0; x < idx; x++ ) {
            pf = ( asysParmFile ) parms.get( x );
            try {
              pf.m_stream.close();
            }
            catch( Exception ex1 ) {
            }
          }
          m_parent.respond( t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).",
              ex.getMessage(), key );
          m_volStatus.updateError( getVolume( pf.m_key ), "Get error :: " + ex.getMessage() );
          return;
        }
      }
      // Type 4 marks the list reply, where a single-file reply uses type 3.
      t.m_type = 4;
      m_parent.respond( t );
    }
  }

  @Override
  protected int handleDirectGet( asysParmList sources,
      asysParmList targets,
      StringBuffer err ) {
    // Downloads each source and attaches a stream on the temp file to the target at the same
    // index. It returns -1 when all succeed; otherwise it returns the index that failed, with err
    // filled. With three sources and a failure on the second, it returns 1 after closing the
    // stream on target 0.
    String path = "";
    for( int i = 0; i < sources.count(); i++ ) {
      asysParmFile source = ( asysParmFile ) sources.get( i );
      asysParmFile target = ( asysParmFile ) targets.get( i );

      if( m_basedir.length() <= 0 )
        path = source.m_key;
      else
        path = m_basedir + "/" + source.m_key;

      try {
        int idx = path.lastIndexOf( "/" );
        String tempFile = m_tempDir + File.separator + "GET" + File.separator + path.substring( idx + 1, path.length() - 1 ) + "_" + System.currentTimeMillis() + "_"
            + Thread.currentThread()
            .getId();

        if( !m_http.get( 1, m_retries, m_retryWait, tempFile, path, err ) ) {
          for( int x = 0; x < i; x++ ) {
            source = ( asysParmFile ) targets.get( x );
            try {
              source.m_stream.close();
            }
            catch( Exception ex ) {
            }
          }
          String tmp = err.toString();
          err.append( "Error=" + tmp + ", File=" + path );
          m_volStatus.updateError( getVolume( source.m_key ), "Get error :: " + err.toString() );
          return i;
        }

        File abstractFile = new File( tempFile );
        FileInputStream stream = new FileInputStream( abstractFile );
        // m_srcFile records where the target's data sits on disk, next to the open stream.
        target.m_srcFile = tempFile;
        target.setStream( stream );
        target.m_size = abstractFile.length();
        m_volStatus.updateReads( getVolume( source.m_key ), 1 );
        // Queued for delayed deletion like other GET temp files, so the target's stream can still
        // be read first.
        addDeleterPath( tempFile );
      }
      catch( Exception ex ) {
        for( int x = 0; x < i; x++ ) {
          source = ( asysParmFile ) targets.get( x );
          try {
            source.m_stream.close();
          }
          catch( Exception ex1 ) {
          }
        }
        err.append( "Error=" + ex.getMessage() + ", File=" + path );
        m_volStatus.updateError( getVolume( source.m_key ), "Get error :: " + ex.getMessage() );
        return i;
      }
    }
    return -1;
  }

  @Override
  protected synchronized void handlePreparePut( asysTransact t,
      boolean isList ) {
    // Assigns each file its archive key and local staging path, and creates the target directory.
    // Untargeted files rotate through hash directories via currHash. With no date format, currHash
    // 3 and uniqueId u1, m_key is "3/u1.bin", the directory is "arch/3" under base "arch", and
    // currHash moves to 4 (9 would wrap to 0 with 10 directories).
    String parent = getDateFormat();
    StringBuffer err = new StringBuffer();
    String key = "";
    if( !isList ) {
      asysParmFile pf = ( asysParmFile ) t.m_data;

      //Determine the directory the file should be placed in and get the hash value.
      if( ( pf.m_targetVol.equals( "" ) ) ) {
        // The directory key carries m_basedir, while pf.m_key stays relative; the base is added
        // again in handlePut.
        if( m_basedir.length() <= 0 )
          key = parent + Integer.toString( currHash );
        else
          key = m_basedir + "/" + parent + Integer.toString( currHash );
        pf.m_key = parent + Integer.toString( currHash ) + "/" + pf.m_uniqueId + ".bin";
        currHash = ( currHash + 1 ) % m_hashDirs;
      }
      else {
        //Find the first hash directory for injection
        int hash = m_volStatus.getCurrentHash( pf.m_targetVol, m_hashDirs );
        if( m_basedir.length() <= 0 )
          key = pf.m_targetVol + "/" + parent + Integer.toString( hash );
        else
          key = m_basedir + "/" + pf.m_targetVol + "/" + parent + Integer.toString( hash );
        pf.m_key = pf.m_targetVol + "/" + parent + Integer.toString( hash ) + "/" + pf.m_uniqueId + ".bin";
        m_volStatus.updateWrites( pf.m_targetVol, 1 );
      }

      //Create the directory if it doesn't exist
      m_http.createDir( key, err );
      //check if retention periods are set
      if( ( pf.m_filters.equals( "$RETENTION$" ) ) ) {
        // A numeric retention is appended to the key after "R": "3/u1.bin" with 365 becomes
        // "3/u1.binR365". A non-numeric value leaves the key unchanged, and handlePut later
        // rejects it.
        try {
          Long.parseLong( pf.m_filterParms );
          pf.m_key = pf.m_key + "R" + pf.m_filterParms;
        }
        catch( Exception ex2 ) {
        }
      }
      // The staging file is named only by uniqueId, so uniqueId must be unique among files in
      // flight.
      pf.m_localFile = m_tempDir + File.separator + "PUT" + File.separator + pf.m_uniqueId;
    }
    else {
      asysParmList parms = ( asysParmList ) t.m_data;
      for( int i = 0; i < parms.count(); i++ ) {
        asysParmFile pf = ( asysParmFile ) parms.get( i );

        //Determine the directory the file should be placed in and get the hash value.
        if( ( pf.m_targetVol.equals( "" ) ) ) {
          if( m_basedir.length() <= 0 )
            key = parent + Integer.toString( currHash );
          else
            key = m_basedir + "/" + parent + Integer.toString( currHash );
          pf.m_key = parent + Integer.toString( currHash ) + "/" + pf.m_uniqueId + ".bin";
          currHash = ( currHash + 1 ) % m_hashDirs;

        }
        else {
          int hash = m_volStatus.getCurrentHash( pf.m_targetVol, m_hashDirs );

          if( m_basedir.length() <= 0 )
            key = pf.m_targetVol + "/" + parent + Integer.toString( hash );
          else
            key = m_basedir + "/" + pf.m_targetVol + "/" + parent + Integer.toString( hash );
          pf.m_key = pf.m_targetVol + "/" + parent + Integer.toString( hash ) + "/" + pf.m_uniqueId + ".bin";
          m_volStatus.updateWrites( pf.m_targetVol, 1 );
        }
        m_http.createDir( key, err );
        key = key + "/" + pf.m_uniqueId;
        //check if retention periods are set
        if( ( pf.m_filters.equals( "$RETENTION$" ) ) ) {
          try {
            Long.parseLong( pf.m_filterParms );
            pf.m_key = pf.m_key + "R" + pf.m_filterParms;
          }
          catch( Exception ex2 ) {
          }
        }
        pf.m_localFile = m_tempDir + File.separator + "PUT" + File.separator + pf.m_uniqueId;
        // In batch mode, unfiltered entries get a MERGEFILETO## prefix. handlePut finds the "##"
        // and uses the path after it as a prepared bundle file, for example
        // "MERGEFILETO##/tmp/PUT/u1" means "/tmp/PUT/u1".
        if( ( m_bBatch ) && ( pf.m_filters.length() < 1 ) ) {
          pf.m_localFile = "MERGEFILETO##" + m_tempDir + File.separator + "PUT" + File.separator + pf.m_uniqueId;
        }
      }
    }
    // One reply covers the whole transaction; errors left in err by createDir are not examined
    // before replying.
    m_parent.respond( t );
  }

  @Override
  protected void handlePut( asysTransact t, boolean isList ) {
    StringBuffer err = new StringBuffer();
    String key = "";
    // Resets the type before any reply so success and error replies both start from type 0.
    t.m_type = 0;

    // A non-zero rCode means the upstream transfer already failed; the error is logged as 516 and
    // the transaction is returned unchanged without touching HCP.
    if( t.m_rCode != 0 ) {
      m_parent.m_compLog.logMessage( 516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "" );
      m_parent.respond( t );
      return;
    }

        // A valid default retention from initialize is passed back as "<period>::" in m_descr; -2
        // marks an invalid RETENTION setting and adds nothing.
        if ( m_retentionPeriod > -2 ){
          t.m_descr  = Integer.toString( m_retentionPeriod ) + "::";
        }

    if( !isList ) {
      asysParmFile pf = ( asysParmFile ) t.m_data;

      if( m_basedir.length() <= 0 )
        key = pf.m_key;
      else
        key = m_basedir + "/" + pf.m_key;

      try {
        String retention = "";
        // A non-numeric retention fails the put with 506 before any data is uploaded.
        if( ( pf.m_filters.equals( "$RETENTION$" ) ) ) {
          try {
            Long.parseLong( pf.m_filterParms );
            retention = pf.m_filterParms;
              }
          catch( Exception ex2 ) {
            String errmsg = "Invalid retetion time";
            m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg );
            m_volStatus.updateError( pf.m_targetVol, "Put error :: " + errmsg );
            return;
          }
        }
        // When m_xfer is not "TRUE", the data sits in the local staging file; otherwise it is read
        // from pf.m_stream.
        if( !pf.m_xfer.equals( "TRUE" ) ) {
          long lFileSize = pf.m_size;

          // POST PROCESSING
          if( pf.m_filters.length() > 0 && !pf.m_filters.startsWith( "$" ) ) {
                // Filters beginning with "$" are reserved markers such as $RETENTION$ and
                // $SEGMENT$, not post-processing steps. When the filter fails, the staging file is
                // removed and the method returns without another reply.
                if ( !handlePutFilter( t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, 0 ) ){
                  try{
                    File file = new File( pf.m_localFile );
                    file.delete();
                  }
                  catch( Exception ex1 ) {
                  }

                  // error has already been reported.
                  return;
                }
                File file = new File( pf.m_localFile );
                if( !file.exists() ) {
              m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "file not found" );
              m_volStatus.updateError( pf.m_targetVol, "Put error :: " + "file not found" );
              return;
            }
            // The post-filter size is carried in the volume string: "vol1" becomes
            // "vol1::AFTER::2048". The upload length is switched to the filtered file's size.
            pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
            lFileSize = file.length();
              }
          FileInputStream stream = new FileInputStream( pf.m_localFile );

          if( !m_http.put( 1, m_retries, m_retryWait, stream, lFileSize, key, retention, err ) ) {
              stream.close();
              m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                err.toString() );
              m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
            return;
        }
          // The staging file is deleted only after a successful upload; on failure it stays in
          // TEMPDIR/PUT.
          stream.close();
          try {
            File file = new File( pf.m_localFile );
            file.delete();
    }
    catch( Exception ex1 ) {
    }
        }
      else {
          if( !m_http.put( 1, m_retries, m_retryWait, pf.m_stream, pf.m_size, key, retention, err ) ) {
            pf.m_stream.close();
              m_parent.respond( t, 3, 506,
                "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString() );
              m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
            return;
        }
          pf.m_stream.close();
      }
      }
      catch( Exception ex ) {
        // err may still be empty here if the exception did not come from m_http.
        m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
            err.toString() );
        m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
        return;
      }
      m_parent.respond( t );
      return;
    }

    //************
    // Bundle list
    //************

    asysParmList parms = ( asysParmList ) t.m_data;
    // Set wherever a failure has already produced a reply, so the final success reply is skipped.
    boolean isError = false;
    boolean usePreparedBundleFile = false;
    String retention;

    String threadname = Thread.currentThread()
        .getName();

    // Process files individually (includes post-processing)
    if( !m_bBatch ) {
      // Without batch mode, each entry is uploaded to its own key, and the first failure ends the
      // loop after replying.
      for( int i = 0; i < parms.count(); i++ ) {
        asysParmFile pf = ( asysParmFile ) parms.get( i );

        if( m_basedir.length() <= 0 ) {
          key = pf.m_key;
        }
        else {
          key = m_basedir + "/" + pf.m_key;
        }

        retention = "";
        if( ( pf.m_filters.equals( "$RETENTION$" ) ) ) {
          try {
            Long.parseLong( pf.m_filterParms );
            retention = pf.m_filterParms;
          }
          catch( Exception ex2 ) {
            String errmsg = "Invalid retetion time";
            m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", errmsg );
            m_volStatus.updateError( pf.m_targetVol, "Put error :: " + errmsg );
            return;
          }
        }

        try {
          if( pf.m_xfer.equals( "TRUE" ) ) {
            if( pf.m_filters.length() > 0 && !pf.m_filters.startsWith( "$" ) ) {
              // finalizeFile must succeed before the filter runs on the local file for
              // stream-transferred entries.
              if( !( pf.finalizeFile( err ) ) ) {
                m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                    err.toString() );
                m_volStatus.updateError( getVolume( pf.m_targetVol ), "Put error :: " + err.toString() );
                isError = true;
                break;
              }

              if ( !handlePutFilter( t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i ) ){
                try{
                  File file = new File( pf.m_localFile );
                  file.delete();
                }
                catch( Exception ex1 ){
                }

                // error has already been reported.
                return;
              }

              File file = new File( pf.m_localFile );
              // Here the ::AFTER:: suffix is added only when the filtered file exists.
              if( file.exists() ) {
                pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
              }
              FileInputStream stream = new FileInputStream( file );
              if( !m_http.put( 1, m_retries, m_retryWait, stream, file.length(), key, retention, err ) ) {
                if( pf.m_stream != null ) {
                  pf.m_stream.close();
                }
                stream.close();
                m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                    err.toString() );
                m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
                isError = true;
                break;
              }
              stream.close();
              try {
                file = new File( pf.m_localFile );
                file.delete();
              }
              catch( Exception ex1 ) {
              }
            }
            else {
              if( !m_http.put( 1, m_retries, m_retryWait, pf.m_stream, pf.m_size, key, retention, err ) ) {
                pf.m_stream.close();
                m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                    err.toString() );
                m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
                isError = true;
                break;
              }
              pf.m_stream.close();
            }
          }
          else {
            // Make sure any prepared bundle file is used.
            if( pf.m_localFile.indexOf( "MERGEFILETO##" ) >= 0 ) {
              // An entry carrying a prepared bundle marker ends per-file processing at this point
              // in the list.
              usePreparedBundleFile = true;
              break;
            }
            else {
              long fileSize = pf.m_size;
              if( pf.m_filters.length() > 0 && !pf.m_filters.startsWith( "$" ) ) {
                if ( handlePutFilter( t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i ) ){
                  File file = new File( pf.m_localFile );
                  if( file.exists() ) {
                    pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
                  }
                  fileSize = file.length();
                }
                else{
                  try{
                    File file = new File( pf.m_localFile );
                    file.delete();
                  }
                  catch( Exception ex1 ){
                  }

                  // error already reported.
                  return;
                }
              }
              if( !m_bBatch ) {
                FileInputStream stream = new FileInputStream( pf.m_localFile );
                if( !m_http.put( 1, m_retries, m_retryWait, stream, fileSize, key, retention, err ) ) {
                  stream.close();
                  m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                      err.toString() );
                  m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
                  isError = true;
                  break;
                }
                stream.close();
                try {
                  File file = new File( pf.m_localFile );
                  file.delete();
                }
                catch( Exception ex1 ) {
                }
              }
            }
          }
        }
        catch( Exception ex ) {
          m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
              err.toString() );
          m_volStatus.updateError( pf.m_targetVol, "Put error :: " + err.toString() );
          isError = true;
          break;
        }
      }
    }
    else                 // batch processing
    {
      // post-process bundled files
      long totalSize = 0;
      FileInputStream stream = null;
      File fileToRead = null;
      FileOutputStream writeFS = null;

      String tvol = "";
      String bundle = "";

      // check if any of the files were not already bundled
      for( int idx = 0; idx < parms.count(); idx++ ) {
        asysParmFile apf = ( asysParmFile ) ( parms.get( idx ) );
        // Only entries not sent by stream can carry the marker, and "##" must have text before it,
        // which the MERGEFILETO prefix provides.
        if( apf.m_xfer.equals( "FALSE" ) ) {
          int mPos = apf.m_localFile.indexOf( "##" );
          if( mPos > 0 ) {
            usePreparedBundleFile = true;
            break;
          }
        }
      }

      // The bundle file already holds every member, so only offsets are computed. The first
      // entry's key names the bundle object and its volume is used for statistics. Sizes 100, 250
      // and 50 give member keys "0", "100" and "350", and totalSize ends at 400.
      if( usePreparedBundleFile ) {
        // Collect mark positions and size info
        for( int i = 0; i < parms.count(); i++ ) {
          asysParmFile pf = ( asysParmFile ) parms.get( i );

          if( i == 0 ) {
            bundle = pf.m_key;
            tvol = pf.m_targetVol;
            int mPos = pf.m_localFile.indexOf( "##" );
            // A first entry without the marker sets isError; the loop still computes offsets, but
            // nothing is uploaded.
            if( mPos < 0 ) {
              m_parent.respond( t, 3, 506, "Invalid file key (%1).", pf.m_localFile );
              m_volStatus.updateError( tvol, "Put error :: Invalid file key (%1)." + pf.m_localFile );
              isError = true;
            }
            else {
              String mName = pf.m_localFile.substring( mPos + 2 );
              fileToRead = new File( mName );
            }
          }
          pf.m_key = Long.toString( totalSize );
          totalSize += pf.m_size;
        }
      }
      else {

        try {

          // Builds the bundle as a temp file "http*.tmp" in TEMPDIR, or in the system default temp
          // directory when TEMPDIR is empty, opened for appending.
          if( m_tempDir.length() == 0 ) {
            fileToRead = File.createTempFile( "http", ".tmp" );
          }
          else {
            fileToRead = File.createTempFile( "http", ".tmp", new File( m_tempDir ) );
          }

          writeFS = new FileOutputStream( fileToRead, true );

          // post-process individual files
          for( int i = 0; i < parms.count(); i++ ) {
            asysParmFile pf = ( asysParmFile ) parms.get( i );
            // Every filter runs before any bytes are written, so m_size holds the filtered length
            // by the time offsets are computed.
            if( ( pf.m_filters.length() > 0 ) && !pf.m_filters.startsWith( "$" ) ) {
              if( !( pf.finalizeFile( err ) ) ) {
                m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                    err.toString() );
                m_volStatus.updateError( getVolume( pf.m_targetVol ), "Put error :: " + err.toString() );
                isError = true;
                break;
              }
              else {
                if ( handlePutFilter( t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, i ) ){
                  File file = new File( pf.m_localFile );
                  if( file.exists() ) {
                    pf.m_targetVol = pf.m_targetVol + "::AFTER::" + Long.toString( file.length() );
                    pf.m_size = file.length();
                  }
                }
                else{
                  try{
                    File delFile = new File( pf.m_localFile );
                    delFile.delete();
                  }
                  catch( Exception ex1 ){
                  }
                  isError = true;
                  break;
                }
              }
            }
          }

          if( !isError ) {
            //
            // SAVE FILE TO WRITE
            //
            for( int i = 0; i < parms.count(); i++ ) {
              asysParmFile pf = ( asysParmFile ) parms.get( i );
              if( i == 0 ) {
                bundle = pf.m_key;
                tvol = pf.m_targetVol;
              }

              // add file to be written
              int lReadInChunk = 512 * 1024;
              // Copies each member in chunks of at most 512 KiB, shrinking the chunk to the bytes
              // left. A 1200000-byte file is read as 524288, 524288 and then 151424. A zero-size
              // member reads zero bytes and ends at once.
              long lReadSoFar = 0;
              long bytesRead = 0;
              boolean bEOF = false;
              Exception exc = null;
              try {
                if( ( pf.m_filters.length() > 0 ) && !pf.m_filters.startsWith( "$" ) ) {
                  // Filtered members are read from their filtered local file instead of the
                  // original stream.
                  pf.m_stream = new FileInputStream( new File( pf.m_localFile ) );
                }
                while( !bEOF ) {
                  // read in chunk
                  if( pf.m_size < lReadInChunk ) {
                    lReadInChunk = ( int ) pf.m_size;
                  }
                  if( ( pf.m_size - lReadSoFar ) <= lReadInChunk ) {
                    lReadInChunk = ( int ) ( pf.m_size - lReadSoFar );
                  }
                  byte[] bBuff = new byte[lReadInChunk];
                  bytesRead = pf.m_stream.read( bBuff, 0, lReadInChunk );
                  if( bytesRead > -1 ) {
                    lReadSoFar += bytesRead;
                    // write to file to push
                    writeFS.write( bBuff, 0, ( int ) bytesRead );
                  }
                  else {
                    throw new Exception( "Stream ended before the declared size" );
                  }
                  // Stops on the declared size; a stream that returns -1 early ends with an
                  // error.
                  if( lReadSoFar >= pf.m_size )                   //reached EOF
                  {
                    bEOF = true;
                  }
                }
              }
              catch( Exception e ) {
                exc = e;
              }
              finally {
                // The member stream is closed whether the copy succeeded or not.
                if( pf.m_stream != null ) {
                  pf.m_stream.close();
                }
              }
              if( exc != null ) {
                m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                    exc.getMessage() );
                m_volStatus.updateError( tvol, "Put error :: " + exc.getMessage() );
                isError = true;
                break;
              }
              // m_key temporarily holds this member's offset inside the bundle.
              pf.m_key = Long.toString( totalSize );
              totalSize += pf.m_size;
            }
          }

        }
        catch( Exception ex ) {
          m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
              ex.getMessage() );
          m_volStatus.updateError( tvol, "Put error :: " + ex.getMessage() );
          isError = true;
        }
        finally{
          // Closing the output here ensures all bytes are on disk before the bundle is uploaded.
          try{
            if ( writeFS != null )
              writeFS.close();
          }
          catch( Exception ex ){ }
        }
      }

      if( !isError ) {
        try {
          String keyToPush = "";
          if( m_basedir.length() <= 0 ) {
            keyToPush = bundle;
          }
          else {
            keyToPush = m_basedir + "/" + bundle;
          }
          // write file to HCP
          stream = new FileInputStream( fileToRead );
          // The bundle is always uploaded with an empty retention value.
          if( !m_http.put( 1, m_retries, m_retryWait, stream, fileToRead.length(), keyToPush, "", err ) ) {
            stream.close();
            m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
                err.toString() );
            m_volStatus.updateError( tvol, "Put error :: " + err.toString() );
            isError = true;
          }
          else {
            // Writes are counted once per member against the first entry's volume.
            m_volStatus.updateWrites( tvol, parms.count() );
            // key becomes (bundle,offset,length)
            for( int j = 0; j < parms.count(); j++ ) {
              asysParmFile pf = ( asysParmFile ) parms.get( j );
              // Final member key is "bundleKey,offset,size", for example "3/u1.bin,100,250".
              // handleDelete keeps only the part before the first comma, and segment reads append
              // parameters in this same shape.
              pf.m_key = bundle + "," + pf.m_key + "," + Long.toString( pf.m_size );
            }
            stream.close();
          }
        }
        catch( Exception ex ) {
          m_parent.respond( t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).",
              ex.getMessage() );
          m_volStatus.updateError( tvol, "Put error :: " + ex.getMessage() );
          isError = true;
        }
        finally {
          try {
            // The bundle file is deleted whether or not the upload succeeded, including a prepared
            // bundle file.
            fileToRead.delete();
          }
          catch( Exception ex ) {
          }

          // Individual staging files are removed only when this method built the bundle itself.
          if( !usePreparedBundleFile ) {
            // If we didn't use the bundle file created by non-agent processes, then clean up
            for( int i = 0; i < parms.count(); i++ ) {
              asysParmFile pf = ( asysParmFile ) parms.get( i );
              try {
                File file = new File( pf.m_localFile );
                file.delete();
              }
              catch( Exception ex ) {
              }
            }
          }
          try {
            if( stream != null ) {
              stream.close();
            }
          }
          catch( Exception ex ) {
          }
        }
      }
    }

    // On error a reply was already sent.
    if( isError ) {
      return;
    }

    m_parent.respond( t );
    return;
  }

  @Override
  protected void handleDelete( asysTransact t,
      boolean isList ) {
    // Any ",offset,size" suffix is cut off and written back to m_key, so deleting one bundled
    // member deletes the whole bundle object. For example, "3/u1.bin,100,250" becomes "3/u1.bin".
    StringBuffer err = new StringBuffer();
    asysParmFile pf;
    String key;

    if( !isList ) {
      pf = ( asysParmFile ) t.m_data;
      key = pf.m_key;

      //see if a ',' is in the filepath, only interested in the first string
      int idx = key.indexOf( ',' );
      if( idx > -1 ) {
        key = key.substring( 0, idx );
        pf.m_key = key;
      }

      String path = "";
      if( m_basedir.length() <= 0 )
        path = pf.m_key;
      else
        path = m_basedir + "/" + pf.m_key;
      if( m_http.delete( path, err ) ) {
        // handleTransResponse replies only when the transaction asks for one; otherwise only
        // failures are logged.
        handleTransResponse( t, 0, 0, "", "", "" );
        m_volStatus.updateDeletes( getVolume( pf.m_key ), 1 );
      }
      else {
        // Every delete failure is reported as a missing file, whatever m_http.delete wrote into
        // err.
        handleTransResponse( t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", path, "File doesn't exist." );
        m_volStatus.updateError( getVolume( pf.m_key ), "Delete error" );
      }

    }
    else {
      // A list delete stops at the first failure; objects already deleted earlier in the list stay
      // deleted.
      asysParmList parms = ( asysParmList ) t.m_data;

      //Transaction- do not bother with the error reason for success
      for( int i = 0; i < parms.count(); i++ ) {
        pf = ( asysParmFile ) parms.get( i );

        //see if a ',' is in the filepath, only interested in the first string
        key = pf.m_key;
        int idx = key.indexOf( ',' );
        if( idx > -1 ) {
          key = key.substring( 0, idx );
          pf.m_key = key;
        }

        String path = "";
        if( m_basedir.length() <= 0 )
          path = pf.m_key;
        else
          path = m_basedir + "/" + pf.m_key;
        if( m_http.delete( path, err ) == false ) {
          handleTransResponse( t, 3, 507, "An error occurred deleting the file %1 from the archive (%2).", path,
              "File doesn't exist." );
          m_volStatus.updateError( getVolume( pf.m_key ), "Delete error" );
          return;
        }

        m_volStatus.updateDeletes( getVolume( pf.m_key ), 1 );
      }
      handleTransResponse( t, 0, 0, "", "", "" );
    }

    return;
  }

  @Override
  protected void handleGetInventory( asysTransact t ) {
    String path = "";
    int count = 0;

    // Creates a list spool with FILEKEY and SIZE columns and a 76-byte row size, then marks it
    // finished without adding rows. The reply carries its listid and totalrecs, and paging and
    // closing go through the parent's list manager below.
    asysParmHashtable hashParm = ( asysParmHashtable ) t.m_parm;
    if( m_basedir.length() <= 0 )
      path = hashParm.getValue( "volume" );
    else
      path = m_basedir + "/" + hashParm.getValue( "volume" ) + "/";

    asysParmResult result = new asysParmResult();
    result.getColumnList()
        .setValues( "FILEKEY", "SIZE" );
    result.getColumnClass()
        .setValues( "", "" );

    hashParm.setValue( "rowsize", "76" );

    asysListSpool listSpool = ( ( asysAgentArchive ) m_parent ).m_listMngr.createList( 76, "" );

    hashParm.setValue( "listid", listSpool.m_listId );
    listSpool.setColInfo( result.getColumnList(), result.getColumnClass() );
    listSpool.setLastRow();

    hashParm.setValue( "totalrecs", Integer.toString( listSpool.m_total ) );

    t.m_data = result;
    m_parent.respond( t );
  }

  @Override
  protected void handleGetInventoryList( asysTransact t ) {
    ( ( asysAgentArchive ) m_parent ).m_listMngr.handleRead( t );
  }

  @Override
  protected void handleGetInventoryClose( asysTransact t ) {
    ( ( asysAgentArchive ) m_parent ).m_listMngr.handleClose( t );
  }

  @Override
  protected void handleHealthStatus( asysTransact t ) {
    // Checks every node directly instead of using the NodeChecker cache, and stops at the first
    // node that fails. The reply uses status "1" when all nodes answer, or "5" with the failing
    // node's URL.
    StringBuffer err = new StringBuffer();
    asysParmList parms = ( asysParmList ) t.m_data;
    asysParmVector pv;

    pv = new asysParmVector();
    boolean isUp = true;
    String errorNode = "";
    for(Enumeration nodes = allNodes.elements() ; nodes.hasMoreElements() ;) {
      NodeTimer server = (NodeTimer) nodes.nextElement() ;
      errorNode = server.m_server;
      StringBuffer buff = new StringBuffer();
      if( !( m_http.checkHCPStatus( server, m_basedir, buff ) ) ) {
        isUp = false;
        break;
      }
    }
    if( isUp ) {
      pv.setValues( m_parent.m_type, m_parent.m_name, "running normally...", "1" );
    }
    else {
      pv.setValues( m_parent.m_type, m_parent.m_name, "can't access " + errorNode, "5" );
    }
    parms.add( pv );
    m_parent.respond( t );
  }

  @Override
  protected void handleGetInfo( asysTransact t ) {
    // getSpace returns "total,free,usable" as one string; fewer than three fields sets every
    // figure to -1. With FILESYSTEMKB on, each figure is divided by 1024, so 10485760 reports as
    // 10240.
    asysParmHashtable info = ( asysParmHashtable ) t.m_parm;

    String mountpt = info.getValue( "mountpt" );

    /* Get space values in bytes */
    StringBuffer err = new StringBuffer();
    String system = m_http.getSpace( err );
    if( system == null ) {
      system = "";
    }
    String str[] = system.split( "," );
    if( str == null || str.length < 3 ) {
      m_parent.m_compLog.debug( 0, "An error occurred accessing a physical file system for a GETINFO operation (%1)", err.toString(), "" );
      info.setValue( "totalspace", "-1" );
      info.setValue( "freespace", "-1" );
      info.setValue( "usablespace", "-1" );
    }
    else if( m_kb ) {
      Long lTotal = Long.parseLong( str[0] ) / 1024L;
      Long lFree = Long.parseLong( str[1] ) / 1024L;
      Long uSpace = Long.parseLong( str[2] )/ 1024L;
      info.setValue( "totalspace", lTotal.toString() );
      info.setValue( "freespace", lFree.toString() );
      info.setValue( "usablespace", uSpace.toString() );
    }
    else {
      info.setValue( "totalspace", str[0] );
      info.setValue( "freespace", str[1] );
      info.setValue( "usablespace", str[2] );
    }
    m_parent.respond( t );
  }

  private boolean copyContent( asysParmFile pf,
      StringBuffer err ) {
    return false;
  }

  // Responds to the transaction, or logs the error when no response is expected

  private void handleTransResponse( asysTransact t,
      int responseType,
      int errCode,
      String errMsg,
      String errProp1,
      String errProp2 ) {
    // When m_flags is 2, the outcome goes back through m_parent; otherwise no reply is sent and
    // only failures are written to the component log.
    if( t.m_flags == 2 ) {
      if( responseType == 0 ) {
        m_parent.respond( t );
      }
      else {
        m_parent.respond( t, responseType, errCode, errMsg, errProp1, errProp2 );
      }
    }
    else {
      if( responseType != 0 ) {
        m_parent.m_compLog.logMessage( errCode, errMsg, errProp1, errProp2 );
      }
    }
  }

  private String getVolume( String key ) {
    // Returns the first path segment as the volume: "vol1/0/a.bin" gives "vol1", "/vol1/x" keeps
    // the slash and gives "/vol1", and a key without "/" is returned whole. For untargeted keys,
    // this first segment is the date or hash directory.
    int mPos = -1;
    if( key.startsWith( "/" ) ) {
      mPos = key.indexOf( "/", 1 );
    }
    else {
      mPos = key.indexOf( "/" );
    }
    if( mPos > 0 )
      return key.substring( 0, mPos );
    else
      return key;
  }

  private byte[] readStream( asysParmFile pf,
      StringBuffer err ) {
    // Sizes the buffer from available() and makes a single read, then closes the stream; on
    // failure it returns null and appends the reason to err.
    byte[] b = null;

    try {
      b = new byte[pf.m_stream.available()];
      pf.m_stream.read( b );
      pf.m_stream.close();
    }
    catch( Exception ex ) {
      err.append( "IO Exception reading stream - " + ex.getMessage() );
      b = null;
    }

    return ( b );
  }

    /**
     * Returns true when at most one node is configured.
     */
  public boolean isMulti() {
    // True only when more than one node URL was configured.
    return ( allNodes.size()>1 );
  }

  private String getDateFormat() {
        // Formats the agent's current time with the configured pattern and adds "/", so the date
        // becomes one directory level of the key. A new formatter is built on each call.
        if (m_dateformat.length() > 0) {
            SimpleDateFormat simpledateformat = new SimpleDateFormat( m_dateformat );
            return simpledateformat.format(new Date( asysAgent.getCurrentTimeMillis() )) + "/";
        } else{
            return "";
        }
    }
}
