/*
 * Stores and fetches archive files as objects in one S3 bucket, using the AWS SDK's synchronous
 * S3Client, and answers agent transactions for exists checks, puts, gets, deletes and info. A put
 * is staged under BASEDIR/PUT, optionally filtered, uploaded under a key built from volume,
 * optional date folder and unique id, and the staged file is then removed. A get downloads into
 * BASEDIR/GET and hands the caller an open FileInputStream, so the temp file is queued on a
 * background deleter instead of being removed at once. All operations share one client kept in
 * m_scheduler.m_conMngr and attach to it lazily. initialize must run first, because it supplies
 * the bucket, the credentials, the region and the base directory.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysThreadPoolMngr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.core.sync.ResponseTransformer;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class asysAgentArMediaAWSS3 extends asysAgentArMedia {
	
	private static final int AWS_OK = 0;
	private static final int AWS_INV_FILEKEY = 1;
	private static final int AWS_INV_CCLIP = 2;
	private static final int AWS_INV_TAGNAME = 3;
	private static final int AWS_CHECKFILE_FAILED = 4;
	private static final int AWS_DELETE_FAILED = 5;
	private static final int AWS_READ_FAILED = 6;
	private static final int AWS_OPENPOOL_FAILED = 7;
	private static final int AWS_WRITE_FAILED = 8;
	private static final int AWS_NO_POOL_SPECIFIED = 9;
	private static final int AWS_SERVER_ERROR = 10;
	private static final int AWS_UPDRETENTION_ERROR = 11;
	
	
	/**
	 * Root of the GET and PUT staging directories, kept without a trailing slash. When BASEDIR is
	 * unset it stays empty, so the temp paths become /GET and /PUT at the filesystem root.
	 */
	private String m_baseDir = "";
	private String m_volClass = "";
	private static asysFileSystemIF PHYSICAL_FS = null;
	
	/**
	 * SimpleDateFormat pattern taken from DATEFORMAT. When it is empty, getDateFormat returns ""
	 * and object keys get no date folder.
	 */
	private String m_dateformat = "";
	
	/**
	 * Checked by deleteGetTempFile and by both deletePutTempFile overloads; when it is false they
	 * return without deleting anything.
	 */
	private boolean m_tempDel = true;
	
	private String bucket = "";
	private String apiKey = "";
	private String serviceInstanceId = "";
	/**
	 * Applied only when endPonitSet is true, that is, when ENDPOINT was configured. Otherwise the
	 * builder gets no endpoint override and the SDK resolves the endpoint from the region.
	 */
	private String endPonit = "http://203.0.113.21";
	private boolean endPonitSet = false;
	private String location = "us";
	
	private Hashtable badConnections = new Hashtable();
	
	/**
	 * Interval in milliseconds, ten minutes by default. ITERATIONTIME replaces it with a value
	 * given in seconds.
	 */
	private long m_iterCheck = 10*60*1000; // 10 Minutes
	
	/**
	 * Age in milliseconds after which GetDeleter removes a queued temp file. It comes from
	 * DELETEDAGE, which is given in seconds.
	 */
	private long m_deletedAge = 0;
	
	/**
	 * When true, openPool builds the client without a credentials provider, so the SDK's default
	 * credentials provider chain is used instead of APIKEY and SECRETKEY.
	 */
	private boolean iam = false;
	
	Region region = null;
	
	private String secretKey = "";
	private String tempDir = "";
    /**
     * This agent's reference to the shared client. Before each S3 call it is compared with
     * m_scheduler.m_conMngr; if it differs or is null, openPool runs again, so a client that was
     * closed or replaced elsewhere is picked up.
     */
    private S3Client amazonS3 = null;  
	
    private int m_pos = 0;
  	    
	/**
	 * Built when the agent object is created. Its constructor starts the cleanup thread
	 * immediately, before initialize has set m_deletedAge; delete reads that field on every pass,
	 * so it still sees the configured value.
	 */
	GetDeleter delThread = new GetDeleter();

    /**
     * Reads the configuration from h. BUCKET, APIKEY and SECRETKEY are required, and a missing or
     * empty one throws an Exception that names it. All other keys fall back to defaults.
     */
    protected void initialize(Hashtable h)
    throws Exception
    {
        String szTmp;
        m_baseDir = (String) h.get("BASEDIR"); //$NON-NLS-1$
        if(m_baseDir == null || m_baseDir.trim().length() <= 0) { //$NON-NLS-1$
            m_baseDir = ""; //$NON-NLS-1$
        } else
        try
        {
            // Strips a single trailing slash, so "/arc/" becomes "/arc" and later joins such as
            // m_baseDir+"/GET" don't produce a double slash.
            if(m_baseDir.charAt(m_baseDir.length() - 1) == '/')
                m_baseDir = m_baseDir.substring(0, m_baseDir.length() - 1);
            String szFile = m_baseDir+"/GET"; //$NON-NLS-1$
            File f=new File(szFile);
            // The GET and PUT directories are created here. Any exception is swallowed, so an
            // unusable BASEDIR only shows up later, when temp files are written.
            f.mkdirs();
            szFile = m_baseDir+"/PUT"; //$NON-NLS-1$
            f=new File(szFile);
            f.mkdirs();

        }
        catch(Exception e) { }
    
        szTmp = (String) h.get("DATEFORMAT"); //$NON-NLS-1$
        if(szTmp != null && szTmp.length() > 0)
            m_dateformat = szTmp; 
        
        szTmp = (String) h.get("BUCKET"); //$NON-NLS-1$
        if(szTmp == null || szTmp.equals("")) { //$NON-NLS-1$
        	throw new Exception("You should set bucket name");
        } else {
        	bucket = szTmp;
        }
  
        szTmp = (String) h.get("APIKEY"); //$NON-NLS-1$
        if(szTmp == null || szTmp.equals("")) { //$NON-NLS-1$
        	throw new Exception("You should set api_key(accessKey)");
        } else {
        	apiKey = szTmp;
        }
		
        szTmp = (String) h.get("SECRETKEY"); //$NON-NLS-1$
        if(szTmp == null || szTmp.equals("")) { //$NON-NLS-1$
        	throw new Exception("You should set service_instance_id (secretAccessKey");
        } else {
        	secretKey = szTmp;
        }
        
        szTmp = (String) h.get("ENDPOINT"); //$NON-NLS-1$
        if(szTmp != null && !szTmp.equals("")) { //$NON-NLS-1$
        	endPonit = szTmp;
        	endPonitSet = true;
        }
        
        String isIam = (String) h.get("IAM");//$NON-NLS-1$
        // Only "TRUE" or "YES", in any case, switch IAM mode on; any other value keeps the static
        // access keys.
        if(isIam != null && isIam.trim() != null) { 
        	if(isIam.equalsIgnoreCase("TRUE") || isIam.equalsIgnoreCase("YES")) {
        		iam  = true;
        		m_log.debug(0, "Initializing Iam : %1", isIam, "");
        	}  
        }
        
        
        szTmp = (String) h.get("REGION");//$NON-NLS-1$
		if(szTmp == null || szTmp.equals("")) { //$NON-NLS-1$
		    // Used when REGION is missing or empty. Region.of accepts any string, so a misspelled
		    // region is not caught here.
		    region = Region.of("ap-northeast-2"); 
		} else {
			region = Region.of(szTmp);
		}
        
        // The value is seconds converted to milliseconds, e.g. "300" becomes 300000. A missing or
        // unparsable value falls back to one hour (3600000 ms).
        szTmp = (String)h.get("DELETEDAGE"); //$NON-NLS-1$
        if(szTmp != null){
            try{
                m_deletedAge = Long.parseLong(szTmp);
                m_deletedAge = m_deletedAge * 1000;
            }catch(Exception ex){
                m_deletedAge = 60*60*1000;//1 hour
            }
        }else{
            m_deletedAge = 60*60*1000;//1 hour
        }
        
		String  iterationTime = (String)h.get("ITERATIONTIME"); //$NON-NLS-1$ 
		if(iterationTime != null && iterationTime.length() > 0)
		{
		     // Unlike DELETEDAGE there is no fallback here: a non-numeric value throws
		     // NumberFormatException out of initialize. A value of "30" becomes 30000 ms.
		     m_iterCheck = Long.parseLong(iterationTime);
		     m_iterCheck *= 1000L;
		}   
    }

    /**
     * Closes the shared client only when this agent still holds it, then deletes the plain files
     * directly inside BASEDIR/GET and BASEDIR/PUT; subdirectories are left in place.
     */
    protected void terminate()
    {
    	if(amazonS3 !=null)
    		closePool(amazonS3);
    	//Temp File
    	String szFile = m_baseDir+"/GET"; //$NON-NLS-1$
	File f=new File(szFile);
    	if(f.isDirectory()){
    		File[] files = f.listFiles();
    		for ( int i = 0; i < files.length; i++ ) {
    			if(files[i].isFile()){
    				File f2 = files[i].getAbsoluteFile();
    				f2.delete();
    			}
    		}
    	}
    	szFile = m_baseDir+"/PUT"; //$NON-NLS-1$	
    	f=new File(szFile);	
    	if(f.isDirectory()){
    		File[] files = f.listFiles();
    		for ( int i = 0; i < files.length; i++ ) {
    			if(files[i].isFile()){
    				File f2 = files[i].getAbsoluteFile();
    				f2.delete();
    			}
    		}
    	}

    }

    /**
     * Answers a single name with existsRow's triple in t.m_data, or with error 517 and the
     * collected reason when S3 could not be asked.
     */
    protected void handleFileExists(asysTransact t)
    {
    	StringBuffer err = new StringBuffer();
    	asysParmNameValue parm = (asysParmNameValue)t.m_parm;
    	asysParmVector result = existsRow(parm.m_value, err);
    	if(result == null) {
    		m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).", err.toString(), parm.m_value);
    		return;
    	}
    	t.m_data = result;
    	m_parent.respond(t);
    }
    
    /**
     * Checks the names in order and answers with a list of triples. The first failure answers the
     * whole transaction with error 527, and the rows gathered so far are dropped.
     */
    protected void handleFilesExist(asysTransact t)
    {
    	StringBuffer err = new StringBuffer();
    	asysParmList parms = (asysParmList)t.m_parm;
    	asysParmList results = new asysParmList();
    	for(int i = 0; i < parms.count(); i++) {
    		asysParmNameValue parm = (asysParmNameValue)parms.get(i);
    		asysParmVector result = existsRow(parm.m_value, err);
    		if(result == null) {
    			m_parent.respond(t, 3, 527, "An error occurred accessing a file for a FILESEXIST operation (Error=%1) (File=%2).", err.toString(), parm.m_value);
    			return;
    		}
    		results.add(result);
    	}
    	t.m_data = results;
    	m_parent.respond(t);
    }
    
    /**
     * ("valid", size, key) or ("invalid", "0", key); null with the reason in err when S3 can't be asked.
     */
    private asysParmVector existsRow(String key, StringBuffer err) {
    	asysParmVector result = new asysParmVector();
    	try {
    		// Reattaches to the shared client when this agent has none or holds a stale one. Any
    		// text that openPool appends to err counts as failure.
    		if(amazonS3 == null || amazonS3 != m_scheduler.m_conMngr) {
    			openPool(err);
    			if(amazonS3 == null || err.length() > 0)
    				return null;
    		}
    		// headObject fetches metadata only, so the size is known without downloading the
    		// object; a 2048-byte object yields ("valid", "2048", key).
    		long size = amazonS3.headObject(HeadObjectRequest.builder().bucket(bucket).key(key).build()).contentLength();
    		result.setValues("valid", Long.toString(size), key);
    	} catch(NoSuchKeyException e) {
    		result.setValues("invalid", "0", key);
    	} catch(S3Exception e) {
    		// A 404 that arrives as a plain S3Exception still counts as "absent". Any other status
    		// is a failure, and null is returned.
    		if(e.statusCode() != 404) {
    			err.append("AmazonS3 S3Exception MSG :"+e.getMessage());
    			return null;
    		}
    		result.setValues("invalid", "0", key);
    	} catch(Exception e) {
    		err.append("AmazonS3 Exception MSG :"+e.getMessage());
    		return null;
    	}
    	return result;
    }
    
    /**
     * The three inventory transactions all answer error 529 and do nothing else.
     */
    protected void handleGetInventory(asysTransact t)
    {
    	m_parent.respond(t, 3, 529,
        		"This transaction is not implemented for AWS Cloud",
        		"", "");
    }

    protected void handleGetInventoryList(asysTransact t) {
    	m_parent.respond(t, 3, 529,
        		"This transaction is not implemented for AWS Cloud.",
        		"", "");
    }

    protected void handleGetInventoryClose(asysTransact t) {
        m_parent.respond(t, 3, 529,
        	"This transaction is not implemented for AWS Cloud.",
        	"", "");
    }


    /**
     * A bucket has no capacity to report: totalspace, freespace and usablespace are -1.
     */
    protected void handleGetInfo(asysTransact t)
    {
    	// The values are written into the request's own hashtable, which is sent back as the
    	// answer.
    	asysParmHashtable p = (asysParmHashtable)t.m_parm;
    	p.setValue("totalspace", "-1");
    	p.setValue("freespace", "-1");
    	p.setValue("usablespace", "-1");
    	m_parent.respond(t);
    }
    
    /**
     * Downloads srcList entries into temp files and gives each dstList entry, matched by index, an
     * open stream. It returns -1 when every entry succeeds; otherwise it returns the index of the
     * failing entry, with the reason in err.
     */
    protected int handleDirectGet(asysParmList srcList, asysParmList dstList, StringBuffer err)
    {
		int i = 0;
		while(i  < srcList.count())
	    {
	        asysParmFile srcParm = (asysParmFile)srcList.get(i);
	        asysParmFile dstParm = (asysParmFile)dstList.get(i);
		    String path;
		    // With BASEDIR "/arc" and key "V1/a.bin", path is "/arc/V1/a.bin"; path is used only
		    // for the temp name and the error text.
		    if(m_baseDir.length() <= 0) path = srcParm.m_key;
		    else path = m_baseDir + '/' + srcParm.m_key;
		    try
		    {
		    	// The temp name combines the key's tail, the current milliseconds and the thread
		    	// id, so two threads fetching the same key write to different files.
		    	String tmpFileName = m_baseDir+File.separator+"GET"+File.separator+path.substring(path.lastIndexOf("/")+1, 		                path.length() - 1)+"_"+System.currentTimeMillis()+"_"+Thread.currentThread().getId();
			    File tmpFile = new File(tmpFileName);
			    if(!getObjectFile(srcParm.m_key,  tmpFile, err)) {
			    	err.append("Did not receive the file completely from storage");
					String errMsg = err.toString();
					err.append("Error=" + errMsg + ", File=" + path);
			    	m_volStatus.updateError(getVolume(srcParm.m_key), "Get error :: "+err.toString());
				    return i;
			    }
		    	// The stream is left open for the caller, so the file is not deleted here. It is
		    	// queued on GetDeleter and removed once it is older than m_deletedAge.
		    	File file = new File(tmpFileName);
		    	FileInputStream fis = new FileInputStream(file);
		    	dstParm.m_srcFile = tmpFileName;
		        dstParm.setStream(fis);
		        dstParm.m_size = file.length();
		        m_volStatus.updateReads(getVolume(srcParm.m_key), 1);
		        this.addDeleterPath(tmpFileName);
		        i++;
		    }
		    catch(Exception e)
		    {
		    	// close the streams already handed out
				for(int k = 0 ; k < i; k++)
				{
				    // Closes the streams already handed to entries 0..i-1, so a failure part-way
				    // through does not leave earlier temp files held open.
				    srcParm = (asysParmFile)dstList.get(k);
				    try{
				    	srcParm.m_stream.close();
				    }catch(Exception ex){}
				}
				err.append("Error=" + e.getMessage() + ", File=" + path);
				m_volStatus.updateError(getVolume(srcParm.m_key), "Get error :: "+e.getMessage());
		    	return i;
		    }
		    
	    }

		return -1;

	}
    
	/**
	 * The key is ignored and the result is a constant name, so statistics recorded through this
	 * method all go under one entry. Some call sites record under pf.m_targetVol instead.
	 */
	private String getVolume(String m_key) {
		return "AWSS3ObjectStorage";
	}

	/**
	 * Assigns each file a staging path and an object key before the data arrives. For volume "V1"
	 * and id "123", the local file is BASEDIR/PUT/V1-123.inzent and the key is "V1/123.inzent".
	 * With DATEFORMAT set, the formatted current time plus "/" goes between the volume and the id.
	 */
	protected void handlePreparePut(asysTransact t, boolean multipart)
    {
        String DF = getDateFormat();
        if(!multipart)
        {
        	asysParmFile f = (asysParmFile)t.m_data;
        	
        	f.m_localFile = m_baseDir+"/PUT/"+f.m_targetVol+"-"+f.m_uniqueId+".inzent";
        	f.m_key = f.m_targetVol+"/"+DF+f.m_uniqueId+".inzent";
        	}
        else
        {
            asysParmList l = (asysParmList)t.m_data;
            
            for(int i=0; i <l.count(); i++)
        	{
            	asysParmFile f = (asysParmFile)l.get(i);
            	f.m_localFile = m_baseDir+"/PUT/"+f.m_targetVol+"-"+f.m_uniqueId+".inzent";
            	f.m_key = f.m_targetVol+"/"+DF+f.m_uniqueId+".inzent";
        	}
        }
   		
        m_parent.respond(t);
    }

    /**
     * Finalizes each received file, applies any put filter, uploads it with putObjectFile and
     * removes the staged copy. A multipart put stops at the first failing file and answers with
     * that error; otherwise it answers success once, after all files are done.
     */
    protected void handlePut(asysTransact t, boolean multipart)
    {
        t.m_type = 0;
        // A transfer error reported earlier in t.m_rCode is logged as message 516 and the
        // transaction is returned unchanged, with no upload attempted.
        if(t.m_rCode != 0)
        {
            m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, ""); //$NON-NLS-1$
            m_parent.respond(t);
            return;
        }
        StringBuffer err = new StringBuffer();  
        if(multipart)
        {
            // list and l refer to the same asysParmList. l is used for cleaning up the temp files.
            asysParmList list = (asysParmList)t.m_data;
            asysParmList l = (asysParmList)t.m_data;
            boolean hadProblem = false;
            for(int i=0; i <list.count(); i++)
        	{
            	asysParmFile pf = (asysParmFile)list.get(i);
                // finalizeFile must succeed before the staged file can be read. On failure the
                // method answers with error 506 and stops the loop.
                if(!pf.finalizeFile(err))
                {
                    m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT finalizeFile operation (%1).", err.toString()); //$NON-NLS-1$
             	   	m_volStatus.updateError(getVolume(pf.m_key), "Put error :: "+err.toString());
             	   	hadProblem = true;
             	   	break;
                }
                
                try {
	                // filter write
	                if(pf.m_filters.length() > 0)
		        	{
		        		// When the filter fails, all staged files in the list are removed and the
		        		// method returns; no respond call is made here.
		        		if(!handlePutFilter(t, pf.m_localFile, pf.m_filters, pf.m_filterParms, null, 0)) {
		        			deletePutTempFile(l);
		        			return;
		        		}
		        		File changed = new File(pf.m_localFile);
		        		if(changed.exists()) {
		        			// A filter can change the file's size, so the new length is recorded:
		        			// volume "V1" with a filtered file of 2048 bytes becomes
		        			// "V1::AFTER::2048", and m_size becomes 2048.
		        			pf.m_targetVol = pf.m_targetVol+"::AFTER::"+Long.toString(changed.length());
		        			pf.m_size = changed.length();
		        		}
		        	}  
                
	                try
	                {
		          	   	File fileToUpload = new File(pf.m_localFile);
		    			// putObjectFile deletes fileToUpload itself in its finally block, whether
		    			// the upload succeeded or not.
		    			boolean putSuccess = putObjectFile(fileToUpload, pf.m_key, err);
		    			if(!putSuccess) {
		    				err.append("File putObject Failed."); //$NON-NLS-1$
		    				m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString()); //$NON-NLS-1$
			          	    hadProblem = true;
			          	    break;
		    			}
		    			m_volStatus.updateWrites(getVolume(pf.m_key), 1);
	                }catch(RuntimeException exception)
					{
					    hadProblem = true;
				 		m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a putObjectFile operation (%1).", "ExceptionMsg:"+exception.getMessage()); //$NON-NLS-1$
			      	    m_volStatus.updateError(pf.m_targetVol, "Put error :: "+exception.getMessage());
			      	    break;
					}
	 
	                // Removes the staged file in case putObjectFile left it behind; any error here
	                // is ignored.
	                try {
		          		File file1 = new File(pf.m_localFile);
		          		file1.delete();
	                } catch(Exception ex) {}
                } catch(Exception ex) {
                	m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", "ExceptionMsg:"+ex.getMessage()+"ERROR :"+err.toString()); //$NON-NLS-1$
	      	 	   	m_volStatus.updateError(pf.m_targetVol, "Put error :: "+err.toString());
	      	 	   	hadProblem = true;
	      	 	   	break;
	      	    }
        	}
            
            // On failure the error response has already been sent inside the loop, so success is
            // answered only when nothing went wrong.
            if(!hadProblem) 
            	m_parent.respond(t);
            
            // Runs on success and on failure alike, and also clears entries after a break that
            // were never uploaded.
            try {
            	deletePutTempFile(l);
            } catch(Exception ex) {}	
            
            return;
        }
        
        asysParmFile f = (asysParmFile)t.m_data;
        
        // A failed finalize answers error 506, and the staged file is not removed on this path.
        if(!f.finalizeFile(err))
        {
            m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT finalizeFile operation (%1).", err.toString()); //$NON-NLS-1$
     	   	m_volStatus.updateError(getVolume(f.m_key), "Put error :: "+err.toString());
        }
        else
	  		{
	        	// filter write
	            if(f.m_filters.length() > 0) {
	            	// Same filter handling as the multipart branch, but for one file.
	            	if(!handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0)) {
	            		deletePutTempFile(f);
	            		return;
	            	}
	            	File changed = new File(f.m_localFile);
	            	if(changed.exists()) {
	            		f.m_targetVol = f.m_targetVol+"::AFTER::"+Long.toString(changed.length());
	            		f.m_size = changed.length();
	            	}
	            } // filter write
	        	
        	    File fileToUpload = new File(f.m_localFile);
    			// Writes are counted only when the upload returns an ETag. Either way, the staged
    			// file is removed afterwards.
    			boolean putSuccess = putObjectFile(fileToUpload, f.m_key, err);
    			if(putSuccess) {
    				m_volStatus.updateWrites(getVolume(f.m_key), 1);
    				m_parent.respond(t);
    			} else {
    				err.append("File putObjectFile Failed."); //$NON-NLS-1$
    				m_parent.respond(t, 3, 506, "An error occurred creating or writing a new file for a PUT operation (%1).", err.toString()); //$NON-NLS-1$
    			}	
 
    			deletePutTempFile(f);
	  		}
  		}
    
	/**
	 * Passes the call straight to the superclass implementation.
	 */
	public boolean handlePutFilter(asysTransact t, String srcFile, String filters, String fParms, asysThreadPoolMngr aTPM, int row) {
		return super.handlePutFilter(t, srcFile, filters, fParms, aTPM, row);
    }
	   /**
	    * Only transactions with m_flags 2 get an answer, whether success or error. For any other
	    * flag value errors are only logged and success is silent.
	    */
	   private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2) {
		   if(t.m_flags == 2) {
			   if(err == 0)
				   m_parent.respond(t);
			   else
				   m_parent.respond(t, err, msg, smsg, ins1, ins2);
		   } else {
			   if(err != 0)
				   m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
		   }
		   
	   }
	   
    /**
     * Downloads each requested object to a temp file, runs a get filter when one is set, and gives
     * the caller an open stream with the size. A single file is answered with type 3. A list stops
     * and answers with error 505 at the first failure, and otherwise answers once, after all files
     * have streams.
     */
    protected void handleGet(asysTransact t, boolean multipart)
    {
    	StringBuffer err = new StringBuffer(); 
    	String sFile = "";
    	String key = "";
        if(!multipart)
        {
	    	asysParmFile pf = (asysParmFile)t.m_data;
	  	    key=pf.m_key;
	  	    try{
		  	  	   int i=-1;
		  	       i=key.lastIndexOf("/");
		  	       // For key "V1/123.inzent", lastIndexOf gives 2, so the name is
		  	       // BASEDIR/GET/123.inzent followed by the nanosecond time, "_" and the thread
		  	       // id. A unique name matters because ResponseTransformer.toFile does not
		  	       // overwrite an existing file.
		  	       sFile = m_baseDir+"/GET/"+key.substring(i+1, 	                		key.length())+System.nanoTime()+"_"+Thread.currentThread().getId();
		  	       pf.m_srcFile = sFile;
		  		   File fileLoaded = new File(sFile);
		  		   
		  		   if(!getObjectFile(pf.m_key,  fileLoaded, err)) {
		  			 	m_parent.respond(t, 3, 505, "An error occurred accessing a file for a getObjectFile (Error=%1) (File=%2).", err.toString(), key);	
		  			 	m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "+err.toString());
		  			 	return;
		  		   }
		  		   
		        	   // A "$SEGMENT$" filter value is not treated as a get filter, and the raw
		        	   // download is returned.
		        	   if(pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
		        		sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
		        		if(sFile == null || sFile.length()==0) {
		        			deleteGetTempFile(pf);
		        			return;
		        		}
		        		// After filtering, the raw download is queued for deferred deletion and
		        		// the filter's output file becomes the one that is streamed.
		        		addDeleterPath(pf.m_srcFile);
		        		fileLoaded = new File(sFile);
		        	} 
		        	
		          pf.m_size = fileLoaded.length();
		          pf.setStream(new FileInputStream(fileLoaded));
		    	  t.m_type = 3;
		    	  m_parent.respond(t);
		    	  m_volStatus.updateReads(pf.m_targetVol, 1);
		    	  // The streamed file is deleted later by GetDeleter, not here, because the caller
		    	  // still reads it through the open stream.
		    	  addDeleterPath(sFile);
  	        }
	  	    catch(Exception e)
            {
            	e.printStackTrace();
            	m_parent.respond(t, 3, 505, "An error occurred accessing a file for a handleGet operation (Error=%1) (File=%2).", e.getMessage(), key);
            	m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "+e.getMessage());
            	return;
            }
		}
        else {
        	asysParmList l = (asysParmList)t.m_data;
        	for( int j= 0 ; j  < l.count(); j++ ) {
        		// Same steps as the single-file branch, but a failure returns after answering
        		// error 505, and streams already opened for earlier entries stay open.
        		asysParmFile pf = (asysParmFile)l.get(j);
        		try{
        		  	  int i=-1;
	  				  key=pf.m_key;
	  		  	      i=key.lastIndexOf("/");
	  		  	      sFile = m_baseDir+"/GET/"+key.substring(i+1, 	                		key.length())+System.nanoTime()+"_"+Thread.currentThread().getId();
	  		  	      
	  		  	      
	  		  	      pf.m_srcFile = sFile;
	  		  		   
	  		  	      File fileLoaded = new File(sFile);
	  		  		   
	  		  	      if(!getObjectFile(pf.m_key,  fileLoaded, err)) {
	  		  	    	m_parent.respond(t, 3, 505, "An error occurred accessing a file for a GET operation (Error=%1) (File=%2).", err.toString(), key);	
	  		  	    	m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "+err.toString());
	  		  	    	return;
	  		  	      }	
		  		   
	  		  	      // filter 
	  		        	   if(pf.m_filters.length() > 0 && !pf.m_filters.equals("$SEGMENT$")) {
	  		        		sFile = handleGetFilter(t, pf.m_srcFile, pf.m_filters, pf.m_filterParms);
	  		        		if(sFile == null || sFile.length()==0) {
	  		        			deleteGetTempFile(pf);
	  		        			return;
	  		        		}
	  		        		addDeleterPath(pf.m_srcFile);
	  		        		fileLoaded = new File(sFile);
	  		        	} 
	  		        	
	  		        pf.m_size = fileLoaded.length();
	  			    pf.setStream(new FileInputStream(fileLoaded));
	  			    m_volStatus.updateReads(pf.m_targetVol, 1);
	  			    addDeleterPath(sFile);

        		} catch(Exception e) {
    		 		e.printStackTrace();
    		 		m_parent.respond(t, 3, 505, "An error occurred accessing a file for a handleGet operation (Error=%1) (File=%2).", e.getMessage(), key);
    		 		m_volStatus.updateError(getVolume(pf.m_key), "Get error :: "+e.getMessage());
    		 		return;
        		}	
        	}
        	// The list is answered once (type 4), after every file has a stream.
        	t.m_type = 4;
        	m_parent.respond(t);
        }
    }
    
    /**
     * A list delete stops at the first failure. The caller gets one answer (with m_flags 2).
     */
    protected void handleDelete(asysTransact t, boolean multipart)
    {
    	StringBuffer err = new StringBuffer(); 
        asysParmList l = new asysParmList();
        // A single file is wrapped in a one-element list, so both modes go through the same loop.
        if(!multipart)
        	l.add((asysParmFile)t.m_data);
        else
        	l = (asysParmList)t.m_data;
        for(int i = 0; i < l.count(); i++)
        {
        	asysParmFile pf = (asysParmFile)l.get(i);
        	
	      	  try{
	      	       // deleteObject throws a RuntimeException carrying any S3 or client error. That
	      	       // exception ends the loop at the first failure with message 508.
	      	       deleteObject(pf.m_key);
	      	       
	      	       m_volStatus.updateDeletes(pf.m_targetVol, 1);
	      	  }catch(RuntimeException e)
	            {
	      		    handleTransResponse(t, 3, 508, "An error occurred deleting the file %1 from the archive (%2).", pf.m_key, e.getMessage());
	      		    m_volStatus.updateError(pf.m_targetVol, "Delete error :: "+e.getMessage());
	      		    return;
	            } 
        }
        // The success answer goes through handleTransResponse, so it is sent only when m_flags is
        // 2.
        handleTransResponse(t, 0, 0, "", "", "");
  	}
    /**
     * Attaches this agent to the client shared through m_scheduler.m_conMngr, building it first if
     * no agent has done so. Errors are appended to err instead of thrown, so callers test
     * err.length() to find out whether attaching worked.
     */
    private synchronized void openPool(StringBuffer err) {
        try{
        	// create the shared S3 client once
        	synchronized(m_scheduler) {
        		// The lock on m_scheduler makes agents sharing that scheduler build at most one
        		// client between them.
        		if(m_scheduler.m_conMngr==null) {
        			S3Client amazonS3_local = null;
        			S3ClientBuilder builder = S3Client.builder().region(region);
        			// An override endpoint is used with path-style addressing, so the bucket goes
        			// in the URL path instead of the host name.
        			if(endPonitSet)
        				builder.endpointOverride(URI.create(endPonit)).forcePathStyle(true);
        			if(iam) {
        				amazonS3_local = builder.build();
	     	        } else {
	     	        	AwsBasicCredentials credentials = AwsBasicCredentials.create(apiKey, secretKey);
	     	        	amazonS3_local = builder.credentialsProvider(StaticCredentialsProvider.create(credentials)).build();
	     	        }	  
        			
        			// The client is published through the scheduler first, and this agent then
        			// reads it back from there, so its field matches m_conMngr.
        			m_scheduler.m_conMngr  = amazonS3_local; 
        			amazonS3_local = null;
        			amazonS3 = (S3Client)m_scheduler.m_conMngr;
        		} else {
        			amazonS3 = (S3Client)m_scheduler.m_conMngr;
        			
        		}
        	}
           } 
          catch(Exception e)
          {
        	  err.append(" Error Message="+e.getMessage()+e.getCause().getStackTrace().toString()); //$NON-NLS-1$
          }
      }
    
    /**
     * Closes the client only when it is still the one held in m_scheduler.m_conMngr, then clears
     * m_conMngr, so a client another agent has already replaced is left open.
     */
    private synchronized  void closePool(S3Client amazonS3)
    {
    	try{
    		
    		if(amazonS3 != null) {
    			synchronized(m_scheduler) {
    				if(m_scheduler.m_conMngr!=null && m_scheduler.m_conMngr == amazonS3) {
    					amazonS3.close();
        				System.out.println("Connection close OK to AWSS3.");
        				m_scheduler.m_conMngr = null;
        			}
    			}
    		}
    		// This assigns the parameter, which hides the field. The field keeps the closed
    		// client, and later operations see that it differs from the null m_conMngr and call
    		// openPool again.
    		amazonS3 = null;
    	}
    	catch(Exception e)
    	{
    	}
     
    }
    
    /**
     * Uploads file under mkey and returns true only when S3 answers with a non-empty ETag.
     * Failures are described in err and give false.
     */
    private boolean putObjectFile(File file, String mkey, StringBuffer err) {
	    boolean ret = false;
	    PutObjectResponse response = null;
		try{
			if(amazonS3 == null || amazonS3 != m_scheduler.m_conMngr) {
				openPool(err);
				// If openPool left text in err, the buffer is appended to itself, so the reason
				// appears twice in the final message.
				if(amazonS3 == null || err.length() > 0 ) {
					err.append("Error Code=7"+"amazonS3 is null"+" Message="+err.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
			response = amazonS3.putObject( 
					PutObjectRequest.builder()
		            .bucket(bucket)
                    .key(mkey)
                    .build(), RequestBody.fromFile(file)); 
			
			String eTag = response.eTag() ;
			if(eTag != null && eTag.length() > 0) {
				ret = true;
			}
		} catch(S3Exception awse) {
			err.append("Error Code="+ Integer.toString(awse.statusCode()) +" S3Exception Message="+awse.getMessage()+"["+awse.awsErrorDetails()+"]"); //$NON-NLS-1$ //$NON-NLS-2$
			return ret;
		} catch (SdkException sdke) {
			err.append("Error Code="+ sdke.getLocalizedMessage()+ " SdkException Message="+sdke.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			sdke.printStackTrace();
			return ret;
		} catch (Exception e) {
			
			e.printStackTrace();
			err.append("Error Code="+ e.getLocalizedMessage()+ " Exception Message="+e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return ret;
		} finally{
			// Runs on every path, so the local file is gone after any upload attempt, including a
			// failed one.
			if(file.exists()) {
				file.delete();
			} 
			
		}
		return ret;
    }
    
    /**
     * Streams the object under key into fileLoaded and returns true once getObject completes.
     * Every failure is described in err and gives false.
     */
    private  boolean getObjectFile(String key,  File fileLoaded, StringBuffer err) {
    	  boolean ret = false;
		  try{
			  long cDownTime = System.currentTimeMillis();
		  if(amazonS3 == null || amazonS3 != m_scheduler.m_conMngr) {
				openPool(err);
				if(amazonS3 == null || err.length() > 0 ) {
					err.append("AmazonS3 ERROR MSG :  amazonS3");
					return false;
				
				}
			} 
		  	  // ResponseTransformer.toFile writes to a new file and fails if the path already
		  	  // exists, which is why callers build unique temp names.
		  	  amazonS3.getObject(GetObjectRequest.builder().bucket(bucket).key(key).build(), ResponseTransformer.toFile(Paths.get(fileLoaded.getAbsolutePath())));
			  ret = true;
			  // The elapsed time of the download, in milliseconds, is logged at debug level 5.
			  long etime =  System.currentTimeMillis() - cDownTime;
			  m_log.debug(5, "[Elapsed time] AWSS3 GET Key  : %1 : %2 ", key, Long.toString(etime)+"ms"); 
		  }  
		  catch(S3Exception awse)
          {
		  	     err.append("AmazonS3 S3Exception MSG :"+awse.getMessage());
	         } 
		  catch (SdkException e) {
		  	     err.append("AmazonS3 SdkException MSG :"+e.getMessage());
		  	     e.printStackTrace();
	         }catch(Exception e) {
	        	 err.append("AmazonS3 Exception MSG :"+e.getMessage());
	        	 e.printStackTrace();
	         }
		  return ret;
	}
    
    
	/**
	 * Errors are collected into a local buffer and thrown to the caller as a RuntimeException.
	 */
	private void deleteObject(String key) {
		
		 // openPool and S3 errors are collected here and thrown as one RuntimeException, so
		 // callers catch that exception instead of reading a result.
		 StringBuffer err = new StringBuffer(); 
	 	 boolean ret = false;
	  	try {
	  		if(amazonS3 == null || amazonS3 !=m_scheduler.m_conMngr) { // AWSS3 Conection
	  			openPool(err);
	  		}

	  		DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
	  				.bucket(bucket)
	  				.key(key)
	  				.build();
	  		amazonS3.deleteObject(deleteObjectRequest);
	      } catch(S3Exception s3e) {
	  	 	err.append("AmazonS3 S3Exception MSG :"+s3e.awsErrorDetails().errorMessage());
	  	 	s3e.printStackTrace();
	      } catch(SdkException sdke) {
	  	 	err.append("AmazonS3 SdkException MSG :"+sdke.getMessage());
	  	 	sdke.printStackTrace();
	      } catch (Exception ex) {
	  	 	err.append("AmazonS3 Exception MSG:"+ex.getMessage());
	  	 	ex.printStackTrace();
	      } 
	  	if(err.length() > 0)
	  		throw new RuntimeException(err.toString());
	}

	/**
	 * Opens the file and hashes it through the stream overload.
	 */
	private String getMD5Hash(File file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        }
        return getMD5Hash(fileInputStream);
    }

    /**
     * Returns the MD5 hash of the given data in HEX.
     * 
     * @param inputStream
     *         The data stream to process.
     */
    private String getMD5Hash(InputStream inputStream) {
        // The whole stream is buffered in memory before hashing, so memory use grows with the size
        // of the file.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] readBytes = new byte[1024];
        int readLength = 0;
        byte[] digest = null;
        try {
            while ((readLength = inputStream.read(readBytes)) > 0) {
                byteArrayOutputStream.write(readBytes, 0, readLength);
            }
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteArrayOutputStream.toByteArray());
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // printHexBinary renders the digest as uppercase hex, two characters per byte.
        return DatatypeConverter.printHexBinary(digest);
    }
    
    /**
     * Closes the entry's stream before deleting its source file. Exceptions are ignored, so the
     * file may remain.
     */
    private void deleteGetTempFile(asysParmFile pf) {
    	if (!m_tempDel) {
			return;
		}
		

		try {
			File f = new File(pf.m_srcFile);
			if (f.exists()) {
				if (pf.m_stream != null)
					pf.m_stream.close();
				f.delete();
			}

		} catch (Exception e) {
			// ignore;
		}
    	
    	
    }
  
	/**
	 * A failed delete is retried up to 100 times, 100 ms apart, so each file can take about 10
	 * seconds before the method gives up silently.
	 */
	private  void deletePutTempFile(asysParmList l) {
		if(!m_tempDel) return;
		for( int i = 0 ; i < l.count() ; i++)
		{
			
		    asysParmFile pf = (asysParmFile)l.get(i);
		    try{
		        File f = new File(pf.m_localFile);
		        int cntLoop = 0;
		        if(f.exists())
		        {
		        	boolean resDel =  f.delete();
		        	while(!resDel && cntLoop < 100) {
		        		 try{
		        			 Thread.sleep(100);
		        		 }catch(Exception ey) {}
		        		cntLoop++;
		        		 	resDel =  f.delete();	
		        	}	 
		        } 
		        
		    }catch(Exception ez){}
		}
		
	}
	/**
	 * Single-file form of the same retrying delete.
	 */
	private void deletePutTempFile(asysParmFile pf) {
		if (!m_tempDel)
			return;
		try {
			File f = new File(pf.m_localFile);
			int cntLoop = 0;
			if (f.exists()) {
				boolean resDel = f.delete();
				while (!resDel && cntLoop < 100) {
					try {
						Thread.sleep(100);
					} catch (Exception ey) {
					}
					cntLoop++;
					resDel = f.delete();
				}
			}

		} catch (Exception ez) {
		}

	}
	
	/**
	 * Copies err into t.m_errMsg, logs message 516 and records the error under the file's target
	 * volume.
	 */
	private void setError(asysTransact t, asysAgent m_parent, asysParmFile f, asysAgentArStatus m_volStatus, StringBuffer err) {
		t.m_errMsg = err.toString();
		m_parent.m_compLog.logMessage(516, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
		m_volStatus.updateError(f.m_targetVol, "Put error :: "+t.m_errMsg);
		return;
	}
	
	/**
	 * Queues a path on GetDeleter, timestamped now; the file is deleted after m_deletedAge has
	 * passed.
	 */
	private void addDeleterPath(String strPath){
        delThread.addPath(strPath);
    }
		    
	/**
	 * Background cleaner for GET temp files whose streams were handed to callers. It wakes every
	 * 60 seconds and deletes the entries that are old enough; once stopped, it deletes all
	 * remaining entries.
	 */
	private class GetDeleter implements Runnable {
		private Vector m_list;
		private boolean keepGoing = false;

		public synchronized void addPath(String s) {
			ObjTimer timer = new ObjTimer(s);	
			m_list.addElement(timer); 
		}
		
		public synchronized void stop() {
			keepGoing = false;
		}
		
		/**
		 * Entries are appended in time order, so the oldest is at index 0 and the loop stops at
		 * the first entry that is still too young. With isForce set, every entry is deleted.
		 */
		public synchronized void delete(boolean isForce) {
			long l = System.currentTimeMillis();
			while (m_list.size() > 0) {
				ObjTimer tempGetFile = (ObjTimer) m_list.elementAt(0);
				try {
					if (isForce || (l - tempGetFile.m_time > m_deletedAge)) {
						File file = new File(tempGetFile.m_name);
						file.delete();
					
					} else
						break;
				} catch (Exception e) {
				}
				// An entry is dropped from the queue even when deleting its file threw.
				m_list.removeElementAt(0);
			}
		}

		public void run() {
			while (keepGoing) {
				try {
					Thread.currentThread();
					Thread.sleep(60000L);
					delete(false);
				} catch (Exception e) {

				}
			}

			// Reached after stop() clears keepGoing, at the end of the current sleep; everything
			// still queued is deleted regardless of age.
			delete(true);// force deleting files
		}

		/**
		 * Starts a new non-daemon thread for every GetDeleter, and so for every agent instance.
		 */
		public GetDeleter() {
			m_list = new Vector();
			keepGoing = true;
			Thread thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Queue entry pairing a path with the time it was queued.
	 */
	private class ObjTimer {
		public String m_name = "";
		public long m_time;

		public ObjTimer(String s) {
			m_name = s;
			m_time = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns the current agent time formatted with m_dateformat plus "/", or "" when no format is
	 * configured; handlePreparePut puts it between the volume and the id in each key.
	 */
	private String getDateFormat()
    {
        String DataFormat = "";
        if(m_dateformat.length() > 0)
        {
            SimpleDateFormat formatter = new SimpleDateFormat(m_dateformat);
            DataFormat = formatter.format(new Date(asysAgent.getCurrentTimeMillis()))+"/";
        }
        return DataFormat;
    }

}
