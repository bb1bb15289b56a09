/*
 * Stores and fetches archive files as objects in one S3-compatible bucket, using a list of clients
 * built from a ';'-separated endpoint string. initialize reads the parameters, creates local GET
 * and PUT staging folders under the base directory, builds the clients and registers one
 * GetDeleter shared through the scheduler. Puts upload a file staged under PUT, optionally after
 * put filters, keyed by its file name, then delete the local copy. Gets download into GET,
 * optionally run get filters, hand back a stream and queue the temp files for timed deletion. Each
 * request picks a client by rotating m_pos and skips clients that S3NodeChecker has placed in
 * badConnections; amazonS3 keeps the last client picked.
 */
package com.melrelix.agents.archive;

import com.ibm.cloud.objectstorage.ClientConfiguration;
import com.ibm.cloud.objectstorage.auth.AWSStaticCredentialsProvider;
import com.ibm.cloud.objectstorage.auth.BasicAWSCredentials;
import com.ibm.cloud.objectstorage.client.builder.AwsClientBuilder;
import com.ibm.cloud.objectstorage.regions.Region;
import com.ibm.cloud.objectstorage.regions.Regions;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3;
import com.ibm.cloud.objectstorage.services.s3.AmazonS3ClientBuilder;
import com.ibm.cloud.objectstorage.services.s3.model.Bucket;
import com.ibm.cloud.objectstorage.services.s3.model.DeleteObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.GetObjectRequest;
import com.ibm.cloud.objectstorage.services.s3.model.HeadBucketRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ListObjectsRequest;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectListing;
import com.ibm.cloud.objectstorage.services.s3.model.ObjectMetadata;
import com.ibm.cloud.objectstorage.services.s3.model.PutObjectResult;
import com.ibm.cloud.objectstorage.services.s3.model.S3ObjectSummary;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.DatatypeConverter;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * The request handlers here are overrides that answer through m_parent.respond and record read,
 * delete and error counts in the inherited m_volStatus.
 */
public class asysAgentArMediaIBMS3 extends asysAgentArMedia {
	/**
	 * Local staging root, kept without a trailing '/'. For example, "/data/" becomes "/data", so
	 * temp files go under "/data/GET" and "/data/PUT". When it is empty, the paths start at "/GET"
	 * and "/PUT".
	 */
	private String m_baseDir = "";
	private String m_volClass = "" ;

	/**
	 * 
	 * @en Access to the operating system file system. 
	 */
	private static asysFileSystemIF PHYSICAL_FS = null;

	/**
	 * When false, both deletePutTempFile variants return at once and leave the staged PUT files on
	 * disk.
	 */
	private boolean m_tempDel = true ;	
	
	/**
	 * These fields belong to each instance of this class, so every agent keeps the bucket, keys,
	 * endpoint and region that its own call to initialize set.
	 */
	private String bucket = "";
	/**
	 * Used as the access key id of the static credentials built in createClient.
	 */
	private String apiKey = "";
	/**
	 * Used as the secret key of the static credentials built in createClient.
	 */
	private String serviceInstanceId = "";	
	/**
	 * Replaced by the ENDPOINT parameter when one is given. The value may hold several
	 * ';'-separated addresses, and createClient builds one client for each.
	 */
	private String endPonit = "http://10.1.91.21";
	/**
	 * Not read by any method shown here.
	 */
	private String location = "us";
	/**
	 * Region name that every client's endpoint configuration carries.
	 */
	private String region = "";
	/**
	 * The client picked most recently by getAmazonS3Resource. getObjectFile reuses it, and
	 * putObjectFile and deleteObject overwrite it.
	 */
	private AmazonS3 amazonS3 = null;
	/**
	 * All clients of this agent. initialize builds them only while the list is empty, and
	 * createClient appends to this same list and returns it.
	 */
	private List<AmazonS3> S3List = new ArrayList<AmazonS3>();
	/**
	 * Keys are clients whose last headBucket call failed, and the values are empty strings. The
	 * checker thread writes it and getAmazonS3Resource reads it; Hashtable synchronizes each call.
	 */
	private Hashtable badConnections = new Hashtable();
    /**
     * Seconds between node checks, taken from RETRYWAIT. The default of 10 gives a 10000 ms sleep
     * in S3NodeChecker.
     */
    private int m_iterCheck = 10;
    
    /**
     * Age in milliseconds after which GetDeleter removes a temp GET file.
     */
    private long m_deletedAge = 0;
	/**
	 * Index of the last client picked. Because it starts at 0, the first pick among two clients is
	 * index 1, then 0, then 1.
	 */
	private int m_pos;
	
	private Logger logger = Logger.getLogger(asysAgentArMediaIBMS3.class);
	
	public asysAgentArMediaIBMS3() {
        m_pos = 0;
	}

	/**
	 * The three required values (BUCKET, APIKEY, SERVICEINSTANCEID) are checked before
	 * createClient runs, because the credentials are built from apiKey and serviceInstanceId at
	 * that point. A missing value throws before any client or deleter thread exists.
	 */
	@Override
	protected void initialize(Hashtable parms) throws Exception {

	 	
		System.out.println((String) parms.get("BASEDIR"));
		m_baseDir = (String) parms.get("BASEDIR");
		// Folder creation is best effort: mkdirs reports failure only by returning false, and any
		// exception is swallowed.
		if(m_baseDir!=null && m_baseDir.trim().length()>0) {
			try{
				
				// Only one trailing '/' is removed here. Whitespace is removed only later, after
				// the folders were made.
				if(m_baseDir.charAt(m_baseDir.length()-1)=='/')
					m_baseDir = m_baseDir.substring(0,m_baseDir.length()-1);
				
				String szFile = m_baseDir + "/GET";			
				File abstractFile = new File(szFile);
				abstractFile.mkdirs();

				szFile = m_baseDir + "/PUT";			
				abstractFile = new File(szFile);
				abstractFile.mkdirs();
				
			}catch(Exception e){}
		} else {
			m_baseDir = "";
		}
		
		if(m_baseDir==null) {
			m_baseDir="";
		} else {
			// After this trim, the next block removes one more trailing '/', so the stored base
			// has no trailing slash.
			m_baseDir = m_baseDir.trim();
		}
		
		if(m_baseDir==null || m_baseDir.length()<=0 || m_baseDir.trim().length()<=0) {
			m_baseDir="";
		} else if(m_baseDir.charAt(m_baseDir.length()-1)=='/') {
			m_baseDir = m_baseDir.substring(0,m_baseDir.length()-1);
		}
		
		// A missing RETENTION leaves the inherited m_retentionPeriod unchanged, while an
		// unparsable one sets it to -2.
		String szTmp = (String) parms.get("RETENTION");
		if (szTmp != null) {
			try {
				m_retentionPeriod = Integer.parseInt(szTmp);
			} catch (NumberFormatException nfe) {
				m_retentionPeriod = -2;
			}
		}		
		
		
		//string bucketName
		szTmp = (String) parms.get("BUCKET") ;
		System.out.println(szTmp) ;
        if ( szTmp != null && !szTmp.equals("") ) {
        	bucket = szTmp ;
        }
        else {
        	throw new Exception("You should set bucket name");
        }
		
		//string accessKey
		szTmp = (String) parms.get("APIKEY") ;
        if ( szTmp != null && !szTmp.equals("") ) {
        	apiKey = szTmp ;
        }
        else {
        	throw new Exception("You should set api_key(accessKey)");
        }	
        
		//string secretAccessKey
		szTmp = (String) parms.get("SERVICEINSTANCEID") ;
        if ( szTmp != null && !szTmp.equals("") ) {
        	serviceInstanceId = szTmp ;
        }
        else {
        	throw new Exception("You should set service_instance_id (secretAccessKey");
        }
        
		//string endpoint_url 
		szTmp = (String) parms.get("ENDPOINT") ;
        if ( szTmp != null && !szTmp.equals("") ) {
        	endPonit = szTmp ;
        } 
        
        //string regions List
		szTmp = (String) parms.get("REGION") ;
        if ( szTmp != null && !szTmp.equals("") ) {
        	// Regions.fromName throws IllegalArgumentException for an unknown name, which makes
        	// initialize fail.
        	region = Region.getRegion(Regions.fromName(szTmp)).getName();
        } else {
        	// An empty or missing REGION falls back to the AP_NORTHEAST_2 region name.
        	region = Region.getRegion(Regions.AP_NORTHEAST_2).getName();
        }
        
        szTmp = (String) parms.get("DELETEDAGE");
		if(szTmp != null) {
			try {
				// DELETEDAGE is given in seconds; for example, "600" becomes 600000 ms. A missing
				// or unparsable value gives 3600000, which is one hour.
				m_deletedAge =  Long.parseLong(szTmp); 
				m_deletedAge *= 1000;
			} catch(Exception ex) {
				m_deletedAge = 3600000;	
            }
		} else {
			m_deletedAge = 3600000;	
        }
        
        String s1 = (String)parms.get("RETRYWAIT");
                                                
        // This must run before createClient, because S3NodeChecker reads m_iterCheck when it is
        // built. A non-numeric RETRYWAIT throws NumberFormatException out of initialize.
        if(s1 != null && s1.length() > 0)
        {
            m_iterCheck = Integer.parseInt(s1);
        }        
        
        
        // The list is non-empty only when initialize runs again on the same instance. In that case
        // the existing clients, with their old credentials and endpoints, are kept.
        if(!S3List.isEmpty()) {
        	System.out.println("S3List::" +S3List);
        } else {
        	S3List = createClient(endPonit);
        	
        	System.out.println(Thread.currentThread().getName() + "::" +S3List.toString());
        }        
        
		
		// Only the first agent that finds m_conMngr null creates the deleter, whose constructor
		// starts its thread. Later agents on the same scheduler share it. Because GetDeleter is an
		// inner class, it uses the m_deletedAge of the agent that created it.
		synchronized(m_scheduler){
			if(m_scheduler.m_conMngr == null){

				Hashtable              localThreads = new Hashtable(); 
				GetDeleter delThread  = new GetDeleter();

				localThreads.put("THREAD_GETDELETER", delThread);
				
				m_scheduler.m_conMngr = localThreads;
				System.out.println("GetDeleter started()");
			}
		}	

	}

	@Override
	protected void handleFileExists(asysTransact t) {
		StringBuffer err = new StringBuffer();
		asysParmNameValue parm = (asysParmNameValue)t.m_parm;
		// A null row means the store could not be asked; the reason is in err.
		asysParmVector result = existsRow(parm.m_value, err);
		if(result == null) {
			m_parent.respond(t, 3, 517, "An error occurred accessing a file for a FILEEXISTS operation (Error=%1) (File=%2).", err.toString(), parm.m_value);
			return;
		}
		t.m_data = result;
		m_parent.respond(t);
	}

	@Override
	protected void handleFilesExist(asysTransact t) {
		StringBuffer err = new StringBuffer();
		asysParmList parms = (asysParmList)t.m_parm;
		asysParmList results = new asysParmList();
		// The first key that cannot be checked sends one error response for the whole list, and
		// the rows gathered so far are dropped.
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

	// ("valid", size, key) or ("invalid", "0", key); null with the reason in err when the store can't be asked
	private asysParmVector existsRow(String key, StringBuffer err) {
		asysParmVector result = new asysParmVector();
		try {
			// Each call picks the next client, so a list of keys is spread over the clients.
			AmazonS3 s3 = getAmazonS3Resource();
			// Two requests are made for an existing key: an existence check, then a metadata read
			// for the size.
			if(s3.doesObjectExist(bucket, key))
				result.setValues("valid", Long.toString(s3.getObjectMetadata(bucket, key).getContentLength()), key);
			else
				result.setValues("invalid", "0", key);
		} catch(Exception e) {
			err.append(e.getMessage());
			return null;
		}
		return result;
	}

	@Override
	protected void handleGetInventory(asysTransact t) {
		// Responds with a not-implemented status.
		
        m_parent.respond(t,3,529, "This transaction is not implemented for IBM Cloud", "","");
	}

	@Override
	protected void handleGetInventoryList(asysTransact t) {
		m_parent.respond(t,3,529, "This transaction is not implemented for IBM Cloud.", "","");
	}

	@Override
	protected void handleGetInventoryClose(asysTransact t) {
		m_parent.respond(t,3,529, "This transaction is not implemented for IBM Cloud.", "","");
	}

	// A bucket has no capacity to report: totalspace, freespace and usablespace are -1.
	@Override
	protected void handleGetInfo(asysTransact t) {
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		p.setValue("totalspace", "-1");
		p.setValue("freespace", "-1");
		p.setValue("usablespace", "-1");
		m_parent.respond(t);
	}

	@Override
	protected int handleDirectGet( asysParmList srcFullPaths, asysParmList targetFullPaths, StringBuffer errMsg ) {
		int i;
		
		for( i = 0; i < srcFullPaths.count(); i++ ) {
			asysParmFile src_ff = (asysParmFile)srcFullPaths.get(i);
			asysParmFile target_ff = (asysParmFile)targetFullPaths.get(i);
			String keyFile = null;
			
            String volume = getVolume(src_ff.m_key);
            
			// keyFile is used only for the temp name and messages; the download itself uses
			// src_ff.m_key.
			if(m_baseDir.length()<=0) {
				keyFile=src_ff.m_key;
			} else {		
				keyFile=m_baseDir+"/"+src_ff.m_key;
			}
			
			try {
				
				int idx = keyFile.lastIndexOf("/");
				
				// The millisecond time and thread id in the name keep parallel downloads of the
				// same key from sharing a temp file.
				String tmpFileName = m_baseDir  + File.separator + "GET"+ File.separator+
						keyFile.substring(idx+1, keyFile.length()-1)+"_"+System.currentTimeMillis()+"_"+Thread.currentThread().getId();
				
				File tmpFile = new File(tmpFileName);
				
				// The canonical check rejects keys whose name resolves outside the GET folder, for
				// example through "..".
				if(!isInsideGetDir(tmpFile)) {
					throw new IOException("Invalid file name: " + src_ff.m_key);
				}
				
				// getObjectFile returns false when the size in the object metadata differs from
				// the bytes written to disk.
				if(getObjectFile(src_ff.m_key, tmpFile)) {									
					
					File file = new File(tmpFileName);
					
					// The opened stream is left for the consumer of target_ff to close. The file
					// is queued so GetDeleter removes it after m_deletedAge.
					FileInputStream fifs = new FileInputStream(file);
					target_ff.m_srcFile = tmpFileName;	
					target_ff.setStream(fifs);
			        target_ff.m_size = file.length();	
			        
			        m_volStatus.updateReads(volume, 1);
			        addDeleterPath(tmpFileName);
					
					
				} else {
					errMsg.append("Did not receive the file completely from storage");
                    String concatedMessage = errMsg.toString();
                    
                    errMsg.append("Error=" + concatedMessage + ", File=" + keyFile);
                    
                    m_volStatus.updateError(volume, "Get error :: " + errMsg.toString());
                    return i;
				}				
				
			} catch (Exception e) {
				
			    // close the streams opened so far
			    for( int k = 0; k < i; k++ ) {
	                // Only entries before i have streams; entry i failed before its stream was
	                // set.
	                target_ff = (asysParmFile)targetFullPaths.get(k);                
	                
	                try { 
	                    target_ff.m_stream.close(); 
	                } catch (Exception ee) { }
	            } 
			    
		        errMsg.append("Error=" + e.getMessage() + ", File=" + keyFile);
		        m_volStatus.updateError(volume, "Get error :: " + e.getMessage());
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Every key maps to the same volume name, so the read and error counts from this path all go
	 * to one entry.
	 */
	private String getVolume(String m_key) {
		return "IBMS3ObjectStorage";
	}
	
	// true if the file resolves to a location below the GET folder
	private boolean isInsideGetDir(File file) {
		try {
			String base = new File(m_baseDir + "/GET").getCanonicalPath();
			// The appended separator keeps a sibling such as "GETX" and the GET folder itself from
			// matching.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void handlePreparePut(asysTransact t, boolean multiple) {
			
		if(!multiple) {
			asysParmFile f = (asysParmFile) t.m_data;		
			
	        f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId + "-" + System.currentTimeMillis();
		} else {
			asysParmList l = (asysParmList)t.m_data;
			
			for( int i = 0; i < l.count(); i++ ) {			
				
				asysParmFile f = (asysParmFile) l.get(i);
				
		        f.m_localFile = m_baseDir + "/PUT/" + f.m_uniqueId + "-" + System.currentTimeMillis();
		        
		        
			}
		}
        
        m_parent.respond(t);		
		
        
	}

	@Override
	protected void handlePut(asysTransact t, boolean multiple) {
       
        StringBuffer err = new StringBuffer();
        
        // The response type is reset before any respond call below.
        t.m_type= 0;
        
        // A transfer error already recorded in t is only logged, and t is returned as it is.
        if( t.m_rCode != 0 )
        {
            m_parent.m_compLog.logMessage(0x20c, "An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "");
            m_parent.respond(t);
            return;
        }
         
        if(multiple) {
        	 
	        asysParmList altparmlist = (asysParmList)t.m_data;
	        asysParmFile asysparmfile = null;
	        
	        asysParmList l = (asysParmList)t.m_data;	
	        	        
	        // Once an error response has been sent for the list, this flag suppresses the final
	        // success response.
	        boolean hadProblem = false ;
	        
	        for( int i = 0; i < altparmlist.count(); i++ )
	        {
	            //정해진 파일 리스트를 Process 한다.
	            asysparmfile = (asysParmFile)altparmlist.get(i);
	            
	            //파일에 대한 Close 처리 한다.
	            if ( ! asysparmfile.finalizeFile(err) ) {
                    m_parent.respond(t, 3, 0x1fa, "An error occurred creating or writing a new file for a PUT" + 
                            "finalizeFile operation (%1).", err.toString() );
                    
                    m_volStatus.updateError(getVolume(asysparmfile.m_key), "Put error :: " + err.toString());
                    hadProblem = true ;
                    break ;
                }	            
		    		
		
				try {		        	
	
						if(asysparmfile.m_filters.length() > 0) {
			        		// On filter failure, only this file's staged copy is deleted and the
			        		// method returns without sending a response here.
			        		if(handlePutFilter(t, asysparmfile.m_localFile, asysparmfile.m_filters, asysparmfile.m_filterParms, null, 0) == false) {
			        			deletePutTempFile(asysparmfile);
			        			return ;
			        		}
							
			        		//백업 성공 했으므로 사이즈 변경해 줌 
			        		File changed = new File(asysparmfile.m_localFile);
			        		// The filtered size is appended to the volume name. For example,
			        		// "VOL1" with a 2048-byte result becomes "VOL1::AFTER::2048", and that
			        		// string is the volume used in the error updates below.
			        		asysparmfile.m_targetVol += "::AFTER::"+Long.toString(changed.length());
					
			        		asysparmfile.m_size = changed.length();
			        	}
			        	
						try {
							
				        	File abstractFile_cloud =  new File(asysparmfile.m_localFile);
							
							boolean putSuccess = putObjectFile(abstractFile_cloud);
							
							// The key is the staged file name, not the incoming m_key.
							asysparmfile.m_key = abstractFile_cloud.getName();
							
							if(!putSuccess) {
								// A false result sends an error response and stops this loop.
								err.append("File MD5 hash value is not same ETag.");
								m_parent.respond(t, 3, 0x1fa, "An error occurred creating or writing a new file for a "+"putObjectFile operation (%1).", err.toString());
								m_volStatus.updateError(asysparmfile.m_targetVol, "Put error :: " + err.toString());
								hadProblem = true ;
								break ;
							}
							
						} catch(RuntimeException exception) {
							hadProblem  = true ;
							m_parent.respond(t, 3, 0x1fa, "An error occurred creating or writing a new file for a "+"putObjectFile operation (%1).", "ExceptionMsg:"+exception.getMessage());
							m_volStatus.updateError(asysparmfile.m_targetVol, "Put error :: " + exception.getMessage());							
							break ;
						}		    		

						// The staged file is removed only after its upload succeeded. After a
						// break, the files earlier in the list are already gone, while the failing
						// one stays.
						try {
			        		File file = new File(asysparmfile.m_localFile);
			                file.delete();
			        	} catch(Exception e) {
			        		
			        	}			    	
					        
				} catch(Exception ex) {
					
			        m_parent.respond(t, 3, 0x1fa, "An error occurred creating or writing a new file for a PUT operation (%1).", "ExceptionMsg:" + ex.getMessage() + 
					            "ERROR :" + err.toString() );					
	
					m_volStatus.updateError(asysparmfile.m_targetVol, "Put error :: " + err.toString());
					hadProblem  = true ;
					break ;

				}
            }	        
	        
            if( !hadProblem ) {
            	m_parent.respond(t);
            }
		} else {
			
			asysParmFile f = (asysParmFile) t.m_data;

			if ( ! f.finalizeFile(err) ) {
				m_parent.respond(t, 3, 0x1fa, "An error occurred creating or writing a new file for a PUT" + 
						"finalizeFile operation (%1).", err.toString() );
				m_volStatus.updateError(getVolume(f.m_key), "Put error :: " + err.toString());
				return ;
			}

	        if(f.m_filters.length() > 0) {
        		
	        	if(handlePutFilter(t, f.m_localFile, f.m_filters, f.m_filterParms, null, 0) == false) {
        			deletePutTempFile(f);            		
        			return ;
        		}
				
        		//백업 성공 했으므로 사이즈 변경해 줌 
        		File changed = new File(f.m_localFile);
        		f.m_targetVol += "::AFTER::"+Long.toString(changed.length());
	
        		f.m_size = changed.length();
        	}
			
			try {
				
	        	File abstractFile_cloud =  new File(f.m_localFile);
				
				boolean putSuccess = putObjectFile(abstractFile_cloud);
				
				f.m_key = abstractFile_cloud.getName();
				
				// A failed ETag check removes the object again. deleteObject picks the next
				// client, which may differ from the one that uploaded.
				if(putSuccess) {
		            m_parent.respond(t);
				} else {
					err.append("File MD5 hash value is not same ETag.");					
					handleTransResponse(t, 3, 1, err.toString(), "", "");
					deleteObject(f.m_key);
				}
				
			} catch(RuntimeException exception) {
				// SDK failures arrive as RuntimeException, such as service or client exceptions.
				handleTransResponse(t, 3, 5, exception.getMessage(), "", "");
			}		

			// The staged file is removed whether or not the upload succeeded.
			deletePutTempFile(f);
		}
		 
	}
		
	@Override
	public boolean handlePutFilter( asysTransact t, String srcFile, String filters, String fParms	, asysThreadPoolMngr aTPM, int row )
	{
		return super.handlePutFilter(t, srcFile, filters, fParms, aTPM, row);
	}	
	
	/**
	 * Only transactions with m_flags 2 get a response, and err 0 means success. For other flags,
	 * errors are only logged and successes send nothing.
	 */
	private void handleTransResponse(asysTransact t, int err, int msg, String smsg, String ins1, String ins2) {
    	
    	if(t.m_flags == 2) {
    		if(err == 0) {
    			m_parent.respond(t);
    		} else {
    			m_parent.respond(t, err, msg, smsg, ins1, ins2);
    		}	    	
    	} else {
    		if(err != 0) {
    			m_parent.m_compLog.logMessage(msg, smsg, ins1, ins2);
    		}
    	}    	
	}	

	@Override
	protected void handleGet(asysTransact t, boolean multiple) {
    
        StringBuffer err = new StringBuffer();
        
        String sFile = "";
        
        if(!multiple) {
	    	asysParmFile asysparmfile = (asysParmFile)t.m_data;
	    	
	        // The key is appended directly under GET, and the same path becomes the source file
	        // that the filters read.
	        sFile=m_baseDir + "/GET/"+ asysparmfile.m_key;
	    	asysparmfile.m_srcFile = sFile;
	    	
			File abstractFile = new File(sFile);
	    	
			if(!isInsideGetDir(abstractFile)) {
				err.append("Invalid file key: " + asysparmfile.m_key);
				
				handleTransResponse(t, 3, 5, err.toString(), "", "");
				return ;
			}
	    	
			if(getObjectFile(asysparmfile.m_key, abstractFile)) {			
		
	    		// The "$SEGMENT$" filter value is treated as no filter.
	    		if(asysparmfile.m_filters.length() > 0 && !asysparmfile.m_filters.equals("$SEGMENT$")) {
	    			// An empty result from handleGetFilter ends the method without a response
	    			// here. Otherwise the filtered file replaces the download, and both files are
	    			// queued for deletion.
	    			sFile = handleGetFilter(t, asysparmfile.m_srcFile, asysparmfile.m_filters, asysparmfile.m_filterParms);
	        	
	    	  	      if(sFile.length()==0)
	    	  	      {
	    	                return ;
	    	  	      }
	    			addDeleterPath( asysparmfile.m_srcFile );
	    			abstractFile = new File(sFile);
	    		}			
				
	    		// The single-file answer is sent with type 3.
	    		t.m_type = 3;
			
				try {
	    			
					asysparmfile.m_size = abstractFile.length();
					
					asysparmfile.setStream(new FileInputStream(abstractFile));
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	            
	            m_parent.respond(t);   
	            // Unlike handleDirectGet, reads here are counted against the file's own
	            // m_targetVol.
	            m_volStatus.updateReads(asysparmfile.m_targetVol, 1);
		        addDeleterPath( sFile);
			}  else {
				err.append("Did not receive the file completely from storage");
				
				handleTransResponse(t, 3, 5, err.toString(), "", "");
				return ;
			}
        } else {
        	asysParmList l = (asysParmList)t.m_data;
        	if(handleDirectGet(l, l, err) >= 0) {
        		handleTransResponse(t, 3, 5, err.toString(), "", "");
        		return ;
        	}
        	// The list is answered once (type 4), after every file has a stream.
        	t.m_type = 4;
        	m_parent.respond(t);
        }
	}

	/**
	 * A list delete stops at the first failure. The caller gets one answer (with m_flags 2).
	 */
	@Override
	protected void handleDelete(asysTransact t, boolean multiple) {
        StringBuffer err = new StringBuffer();
        // A single file is wrapped in a one-element list, so both cases share the loop.
        asysParmList l = new asysParmList();
        if(!multiple)
        	l.add((asysParmFile) t.m_data);
        else
        	l = (asysParmList) t.m_data;
        
        for(int i = 0; i < l.count(); i++) {
        	asysParmFile f = (asysParmFile) l.get(i);
        	String sourceKey=f.m_key; //파일명
 
	        try {        
	             
	        	// Each key picks the next client through deleteObject.
	        	deleteObject(sourceKey);
	        	m_volStatus.updateDeletes(f.m_targetVol, 1);
	        } catch (RuntimeException e) {

	            handleTransResponse( t, 3, 0x1fc, "An error occurred deleting the file %1 from the archive (%2).",f.m_key, e.getMessage() );
	            m_volStatus.updateError(f.m_targetVol, "Delete error :: " + e.getMessage());
	            return;
	        }	        
        }
        // The success response is sent only when every key was deleted.
        handleTransResponse(t, 0, 0, "", "", "");
	}	
	
	// builds one client per ';'-separated endpoint address
	public List<AmazonS3> createClient(String s3Address) {
		
		System.out.println("createClient s");
		// One credentials object and one configuration, with 5000 ms connection and request
		// timeouts, are shared by every client built here.
		BasicAWSCredentials credentials = new BasicAWSCredentials(apiKey, serviceInstanceId);
		ClientConfiguration clientConfiguration = new ClientConfiguration().
				withRequestTimeout(5000);
		clientConfiguration.setConnectionTimeout(5000);
		clientConfiguration.setRequestTimeout(5000);
		clientConfiguration.setUseTcpKeepAlive(true);
		
		
        String[] endPointAddress = s3Address.split(";");
        
        for (int i=0; i<endPointAddress.length; i++){
        	S3List.add(AmazonS3ClientBuilder.standard()
        			.withCredentials(new AWSStaticCredentialsProvider(credentials))  
					.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPointAddress[i], region))
					.withClientConfiguration(clientConfiguration)
					.build());        	
        }
        // The checker thread starts only for more than one address. With a single client,
        // badConnections is never filled, so that client is always used.
        if (endPointAddress.length > 1 )
        {            
            try
            {
            
                S3NodeChecker s3Checker = new S3NodeChecker(m_iterCheck);
                Thread t = new Thread (s3Checker, "S3NodeChecker");
                t.start();
            }
            catch (Exception e)
            {
                System.err.println (asysAgent.getCurrentTime()); 
                e.printStackTrace();
            }

        }
        
        return S3List;
	}    
	
	/**
	 * One listObjects call returns only the first page of keys, and this method prints each key
	 * with its size.
	 */
	private void listObjects(String bucket, AmazonS3 cosClient) {
        ObjectListing objectListing = cosClient.listObjects(new ListObjectsRequest().withBucketName(bucket));
        
        for (S3ObjectSummary s3ObjectSummary : objectListing.getObjectSummaries()) {
        	System.out.println(s3ObjectSummary.getKey() + "  " + s3ObjectSummary.getSize());
        }
	}
    
    
    private void listBuckets(AmazonS3 cosClient) {
        System.out.println("Listing buckets");
        List<Bucket> bucketList = cosClient.listBuckets();
        for (Bucket bucket : bucketList) {
        	System.out.println(bucket.getName());
        }
        System.out.println();
    }   
    
    
	//file 전송
	private boolean putObjectFile(File file) {
		boolean ret = false;
		
        amazonS3 = getAmazonS3Resource();
    	
	    PutObjectResult putObjectResult = amazonS3.putObject(bucket, file.getName(), file);
	    putObjectResult.getContentMd5();
	    String eTag = putObjectResult.getETag();
	    if(eTag!=null && eTag.length()>0) {
	    	ret = true;
	    }
	    return ret;	    
	}	
	
	//file GET
	private boolean getObjectFile(String key, File fileLoaded) {
			
		// This reuses whichever client the last put, delete or get picked. A new one is selected
		// here on the very first call or when that client is marked bad.
		if(amazonS3 == null || isBadConnection(amazonS3)) {
			amazonS3 = getAmazonS3Resource();			
		}
		
		GetObjectRequest getObjectRequest = new GetObjectRequest(bucket, key);
	    	ObjectMetadata objectMetadata = amazonS3.getObject(getObjectRequest, fileLoaded);
			// Success means the metadata length equals the number of bytes now in the local file.
			return objectMetadata.getContentLength() == fileLoaded.length();	    		
	}
	
	// round-robin over the clients, skipping those marked as bad connections
	private AmazonS3 getAmazonS3Resource() {		
		// At most size attempts are made. If every client is marked bad, the last one examined is
		// returned anyway. For example, with 3 clients, m_pos 0 and client 1 bad, the loop moves
		// to 1, then 2, and returns client 2.
		for(int i=0; i<S3List.size(); i++){
        	m_pos++;
        	System.out.println("S3List.size()::"+S3List.size());
        	m_pos %= S3List.size();
			amazonS3 = S3List.get(m_pos);
			
			if(!isBadConnection(amazonS3)) {
				break;
			}
			
		}
		
		System.out.println(amazonS3.toString());
		return amazonS3;
	}		
	
	//object 삭제
	private void deleteObject(String key) {
		// Each delete moves the rotation on by at least one client.
		amazonS3 = getAmazonS3Resource();
		DeleteObjectRequest deleteObjectRequest = new DeleteObjectRequest(bucket, key);
		amazonS3.deleteObject(deleteObjectRequest);
	}	
	
    /**
     * Produces the MD5 of the whole file as uppercase hex, as printHexBinary formats it.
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
     * The whole stream is buffered in memory before hashing, and the stream is closed in finally.
     */
    private String getMD5Hash(InputStream inputStream) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		byte[] bytes  = new byte[1024];
		int readLength = 0;
		byte[] hashInBytes = null;
		try {
			while((readLength = inputStream.read(bytes)) > 0) {
				byteArrayOutputStream.write(bytes, 0, readLength);
			}
		
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(byteArrayOutputStream.toByteArray());
			
			hashInBytes = md.digest();		
			
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();		
		} catch(IOException e) {
			e.printStackTrace();		
		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return DatatypeConverter.printHexBinary(hashInBytes);

	}
    
	/**
	 * A file that cannot be deleted yet, for example because it is still open, is retried up to
	 * 100 times 100 ms apart, about ten seconds per file. Errors are ignored.
	 */
	private void deletePutTempFile(asysParmList l) {
		
		if(!m_tempDel) {
			return;
		}
		
		for(int i=0; i<l.count(); i++) {
			asysParmFile pf = (asysParmFile)l.get(i);
			
			try {
				File f = new File(pf.m_localFile);

				int cntLoop = 0 ;
				
				if(f.exists()) {
					boolean resDel = f.delete() ;
					while ( !resDel && cntLoop < 100 ) {
						try {
							java.lang.Thread.sleep(100) ;
						}catch(Exception e) {
						}
						resDel = f.delete() ;
						cntLoop ++ ;
					}
				}
			}catch(Exception e) {
			}
		}
	}
	
	/**
	 * Same retry rule as the list variant, applied to one file.
	 */
	private void deletePutTempFile(asysParmFile pf){

		if(!m_tempDel)
			return ;

		try{
			File f = new File(pf.m_localFile);

			int cntLoop = 0 ;
			if(f.exists()){
				boolean resDel = f.delete() ;

				while ( !resDel && cntLoop < 100 ){
					try{
						java.lang.Thread.sleep(100) ;
					}
					catch(Exception e){
					}
					resDel = f.delete() ;
					cntLoop ++ ;
				}
			}
		}catch(Exception e){
		}
	}	
	
	/**
	 * Logs the PUT transfer error and records it against the file's volume; it sends no response.
	 */
	private void setError(asysTransact t, asysAgent m_parent,
			asysParmFile f, asysAgentArStatus m_volStatus, StringBuffer err) {
		t.m_errMsg = err.toString();
		
		m_parent.m_compLog.logMessage( 0x20c, 
				"An error was reported during file transfer for a PUT operation (%1).", t.m_errMsg, "" );
		
		m_volStatus.updateError(f.m_targetVol, "Put error :: " + t.m_errMsg);
	}	
	
	/**
	 * Sends one GET to a management path on the configured endpoint and prints the status and
	 * body.
	 */
	private void createHttpClient() {
		CloseableHttpClient httpClient = HttpClients.createDefault();
		String url = endPonit + "/manager/api/json/1.0/listVaults.adm";
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Content-type", "application/json");
		try {
			CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
			
			System.out.println("GET Response Status");
			System.out.println(httpResponse.getStatusLine().getStatusCode());
			
			String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			System.out.println(json);
			
			httpClient.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Pairs a temp file path with the time it was queued, which GetDeleter measures its age from.
	 */
	private class ObjTimer {

	    public String m_name = "";
	    public long m_time;

	    public ObjTimer(String s) {
	        m_name = s;
	        m_time = java.lang.System.currentTimeMillis();
	    }
	}
	
	// deletes temporary GET files once they are older than m_deletedAge
	private class GetDeleter implements Runnable {

        /**
         * Entries are in the order they were queued, so the oldest is always at index 0.
         */
        private Vector m_list;

        private boolean keepGoing = false;
        

        public synchronized void addPath(String s)
        {
            ObjTimer getFile = new ObjTimer(s);
            m_list.addElement(getFile);
        }

        public synchronized void stop()
        {
            keepGoing = false;
        }

        /**
         * Removes entries from the front while they are older than m_deletedAge, or all of them
         * when isForce is set. With an age of 3600000, a file queued at time 0 is kept at 3000000
         * and removed at 3700000.
         */
        public synchronized void delete(boolean isForce)
        {

            long ctime = System.currentTimeMillis();

            while(!m_list.isEmpty())
            {

                ObjTimer tempGetFile = (ObjTimer)m_list.elementAt(0);
                // Stopping at the first entry that is too young is correct only because the queue
                // is ordered by age.
                if(isForce || ctime - tempGetFile.m_time > m_deletedAge)
                {
                    try
                    {
                        File file = new File(tempGetFile.m_name);
                        file.delete();
                    }
                    catch(Exception e) { }
                    // The entry is dropped even when the file could not be deleted, so it is never
                    // retried.
                    m_list.removeElementAt(0);

                }
                else
                    break;

            }

        }

        @Override
        public void run()
        {

            // A sweep runs every 60 s, so a file lives between m_deletedAge and about m_deletedAge
            // plus one minute.
            while(keepGoing)
            {

                try
                {
                    Thread.currentThread();
                    Thread.sleep(60000);
                    delete(false);
                }
                catch(Exception e) {}

            }

            // After stop, every remaining file is deleted regardless of its age.
            delete(true);

        }

        /**
         * m_list is assigned before the thread starts, so run never sees it null.
         */
        public GetDeleter()
        {
            m_list = new Vector();
            keepGoing = true;
            Thread t = new Thread(this);
            t.start();
        }    
	}	

	
	/**
	 * This requires initialize to have run, so that m_conMngr holds the map with the shared
	 * deleter.
	 */
	private void addDeleterPath(String strPath) {
		Hashtable localThreads = (Hashtable)m_scheduler.m_conMngr;

		GetDeleter delThread = (GetDeleter)localThreads.get("THREAD_GETDELETER");
		delThread.addPath(strPath);
	}		
	
    /**
     * A client counts as bad only while the last headBucket by S3NodeChecker failed for it.
     */
    public boolean isBadConnection(AmazonS3 checkamazonS3) {
        return badConnections.containsKey(checkamazonS3);
    }
    
    // periodically checks every client and marks unreachable ones as bad connections
    public class S3NodeChecker implements Runnable
    {          
        private Vector nodeList = null;
        private boolean keepGoing = true;    
        
        private String baseDir = "";
        
        /**
         * The constructor always overwrites this value with milliseconds.
         */
        private int m_checkTime = 10; //s        

        public S3NodeChecker(int checkTime)
        {                      
        	// For example, RETRYWAIT 30 gives a 30000 ms sleep between checks.
        	m_checkTime = checkTime * 1000; //ms
        }   
        
        public synchronized void stop()
        {
            keepGoing = false;
        }

		/**
		 * One headBucket per client: success clears its mark and any exception sets it. Between
		 * checks, a client that has just failed still counts as good.
		 */
		public void check() {			
			for (AmazonS3 checkamazonS3 : S3List) {			
				try {
					HeadBucketRequest headbucketreq = new HeadBucketRequest(bucket);
					
					checkamazonS3.headBucket(headbucketreq);
					
					if (badConnections.containsKey(checkamazonS3)) {
						badConnections.remove(checkamazonS3);
					}
				} catch (Exception e) {
					badConnections.put(checkamazonS3, "");
					e.printStackTrace();
				}
			}
		}   
        
        @Override
        public void run()
		{
			while(keepGoing)
			{
				try
				{
					// The sleep comes first, so the first check happens one interval after start.
					// Until then, every client is treated as good.
					Thread.sleep(m_checkTime);
					check();
				}
				catch(Exception ex)
				{
                	System.err.println (asysAgent.getCurrentTime()); 
                	ex.printStackTrace();                   
				}

			}

		}  
        
    }      	
}
