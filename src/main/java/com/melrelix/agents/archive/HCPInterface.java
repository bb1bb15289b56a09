/*
 * Stores, fetches, deletes and sets retention on objects in an HCP-style object store over HTTP,
 * and also reports capacity and reachability. One Apache HttpClient and the encoded credentials
 * are created lazily on the first request and then shared by every operation in the instance. The
 * public put, get and setRetention wrappers pick a server node from m_mediaHcp.getTimer(), call a
 * single-attempt method, and recurse until it succeeds or the attempt count passes the retry
 * limit. The length of m_secureDomain chooses between two server dialects: HCP headers and
 * endpoints, or X-Arc headers. Every operation reports a boolean and writes failure text into the
 * caller's StringBuffer.
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.data.searchext.Codecs;
import com.melrelix.util.HCPUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.webdav.lib.WebdavResource;

public class HCPInterface {

    /**
     * Used only by checkStatus and getHash; the constructor does not set it.
     */
    private asysAgentArMediaHTTP m_mediaHttp;
    private asysAgentArMediaHCP  m_mediaHcp;
    private String       m_retention;
    private int m_secureType;
    private String m_secureUser;
    private String m_securePswd;
    private String m_secureDomain;
    private String m_secureServer;
    private String m_tempDir;
    private String m_baseUrl;
    private boolean bIsInitialized = false;
    private String  sEncodedUserName;
    private String  sEncodedPassword;
    private String  sHCPURLFilePath;
    private HttpClient  mHttpClient;    
    IdleConnectionMonitorThread idleConnectionMonitorThread = null;
    private WebdavResource m_resource = null;
    private final String HTTP_RETENTION_STRING = "?retention=";
    /**
     * Appended to privileged deletes when a domain is configured.
     */
    private final String HCP_PRIVILEGED_STRING = "?privileged=true&reason=Because%20I%20Said%20So";
    /**
     * Appended to privileged deletes when no domain is configured.
     */
    private final String HTTP_PRIVILEGED_STRING = "?privileged=true";
    /**
     * Default of 60 seconds in milliseconds; the constructor always replaces it with its
     * connTimeOut argument.
     */
    private int  m_connTimeOut = 60 * 1000;
    private String md5Hash ="";
    private int maxTotalConnections;
    private int maxHostConnections;
    /**
     * In seconds; IdleConnectionMonitorThread reads it on every loop, so a change takes effect at
     * its next wait.
     */
    private int idleTimeout = 120;
    
    private static final int TYPE_ADD = 0;
    private static final int TYPE_ABSOLUTE = 1;
	
	/**
	 * Updates the interval the idle-connection loop uses on its next pass.
	 */
	public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
	}

    /**
     * Only stores settings; the HTTP client and encoded credentials are built later, on the first
     * request, by getResource.
     */
    public HCPInterface(asysAgentArMediaHCP mediaHTTP, String baseUrl, String retention, int secureType, String user, String pswd, String domain, String server,
	String tempdir,int connTimeOut, int maxTotalConnections, int maxHostConnections) 
    {
        m_mediaHcp = mediaHTTP;
        m_baseUrl = baseUrl;
        m_retention = retention;
        m_secureType = secureType;
        m_secureUser = user;
        m_securePswd = pswd;
        m_secureDomain = domain;
        m_secureServer = server;
        m_tempDir = tempdir;
        m_connTimeOut = connTimeOut;
        this.maxTotalConnections = maxTotalConnections;
        this.maxHostConnections = maxHostConnections;
    }

	public String getRetention() {
		return m_retention;
	}

	public void setRetention(String retention) {
		m_retention = retention;
	}

    /**
     * Always returns false and leaves err untouched.
     */
    public boolean createDir(String fcfsSRC, StringBuffer err) {
	return false;
    }

    /**
     * Each call is one attempt. A failure recurses with cycle + 1 until cycle exceeds retry; with
     * cycle = 0 and retry = 2, attempts run at cycles 0, 1, 2 and 3, so there are four tries
     * before false. err is cleared at the start of each attempt, so it holds only the last
     * attempt's message.
     */
    public boolean put(int cycle, int retry, int retry_wait_time, InputStream iis, long fileSize, String fcfsSRC, String retention, StringBuffer err){
        err.setLength(0);
        // The mark lets the stream be rewound to its start before a retry resends the body.
        if (iis.markSupported())
            iis.mark(Integer.MAX_VALUE);
        asysAgentArMediaHCP.NodeTimer nodetimer = m_mediaHcp.getTimer();
        if (!putb(nodetimer, iis, fileSize, fcfsSRC, retention, err)) {
            if (cycle > retry)
                return false;
            if (iis.markSupported())
                try { iis.reset(); } catch (Exception re) { return false; }
            String msg = err.toString().toUpperCase();
            // The pause only happens when the text occurs past index 0; both branches then retry
            // the same way.
            if (0 < msg.indexOf("ADDRESS ALREADY IN USE")) {
                try{Thread.currentThread().sleep(retry_wait_time);}catch(Exception ee){}
                return put(cycle + 1, retry, retry_wait_time, iis, fileSize, fcfsSRC, retention, err);
            }else
                return put(cycle + 1, retry, retry_wait_time, iis, fileSize, fcfsSRC, retention, err);
        }
        return true;
    }

    /**
     * Instance state shared across calls; putb sets it on every upload before reading it.
     */
    private int retentionType = TYPE_ADD;

    public boolean putb(asysAgentArMediaHCP.NodeTimer nodetimer, InputStream iis, long fileSize, String fcfsSRC, String retention, StringBuffer err) {
		HttpPut httpPutRequest = null;
		try {
			if(mHttpClient == null){
				mHttpClient = this.getResource(m_secureUser, m_securePswd, err);
				if(mHttpClient == null){
					return false;
				}
			}
			// An empty retention argument falls back to m_retention as a relative offset; a
			// non-empty one is sent as given. For example, m_retention = "3600" yields
			// ?retention=A+3600s.
			if (retention.length() < 1) {
			    retention = m_retention;
			    retentionType = TYPE_ADD;
			} else
			    retentionType = TYPE_ABSOLUTE;

			// If both the argument and m_retention are empty, the object is stored with no
			// retention query at all.
			if(retention.length() <= 0){
				httpPutRequest = new HttpPut(nodetimer.m_server + "/" + fcfsSRC);		
			}else {
			    	if(retentionType == TYPE_ADD)
						httpPutRequest = new HttpPut(nodetimer.m_server + "/" + fcfsSRC + "?retention=" + "A+" + retention + "s");
			    	else
					httpPutRequest = new HttpPut(nodetimer.m_server + "/" + fcfsSRC + "?retention=" + retention);
			}
            		// A length of -1 tells HttpClient the size is unknown, so fileSize is not used
            		// for the body.
            		httpPutRequest.setEntity(new InputStreamEntity(iis, -1));
			// The sEncoded fields are filled by getResource before this point. The header is
			// skipped when either field is empty.
			if (this.sEncodedUserName.length() > 0 && this.sEncodedPassword.length() > 0){
				httpPutRequest.setHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
			}
			
			HttpResponse response = mHttpClient.execute(httpPutRequest);
            // Integer division accepts every 2xx code; for example, 201 / 100 = 2.
            if(2 != response.getStatusLine().getStatusCode() / 100)
            {    
                // The body is consumed before throwing so the pooled connection can be reused.
                // HttpResponseException is not the commons HttpException type, so it lands in the
                // generic handler below.
                EntityUtils.consume(response.getEntity());
                throw new HttpResponseException(response.getStatusLine().getStatusCode(),
                		"Unexpected status returned from " + httpPutRequest.getMethod() + " (" + response.getStatusLine().getStatusCode() 
                		+ ": " + response.getStatusLine().getReasonPhrase() + ")");
            }
            Header hashHeaders[] = null;
            // A domain longer than one character means the HCP dialect and its hash header;
            // otherwise the X-Arc header is read.
            if(!m_secureDomain.equalsIgnoreCase("") && m_secureDomain.length() > 1){
            	hashHeaders = response.getHeaders("X-HCP-Hash");
            }else{
            	hashHeaders = response.getHeaders("X-ArcHash");
            }
            EntityUtils.consume(response.getEntity());
           
            if(hashHeaders != null && hashHeaders.length > 0){
                String stringHCPHash = hashHeaders[0].getValue();                
                // A returned hash passes only if it is non-empty and either has at most 10
                // characters or contains a space. A missing header skips this check.
                if (stringHCPHash.length() <= 0 || (stringHCPHash.length() > 10 && stringHCPHash.indexOf(" ") == -1)) {
                    err.append("IO Exception - put file with wrong hash value : " + stringHCPHash);
                    return false;
                }
            }
            
            // The input stream is closed only on success; after a failure it stays open so the
            // wrapper can reset and resend it.
            iis.close();
        } catch (HttpException e) {    
        	err.append(e.getReasonCode() + "," + e.getReason() + "," + e.getCause() + "," + e.getMessage());
            m_mediaHcp.m_log.debug(0, "PUT Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
            return false;
        }catch (Exception e) {
        	err.append("IO Exception " + e.getMessage());
            m_mediaHcp.m_log.debug(0, "PUT Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
            e.printStackTrace();
            return false;
        }finally{   
		    // Returns the connection to the pool on every path, including early returns and
		    // exceptions.
		    if(httpPutRequest != null){
		    	httpPutRequest.releaseConnection();
		    }
        }
        return true;

    }

    /**
     * Same retry scheme as put: attempts continue while cycle does not exceed retry, and err keeps
     * only the last failure.
     */
    public boolean setRetention(int cycle, int retry,int retry_wait_time, String fcfsSRC, String retention, StringBuffer err){
        err.setLength(0);
        asysAgentArMediaHCP.NodeTimer nodetimer = m_mediaHcp.getTimer();
        if (!setRetention(nodetimer, fcfsSRC, retention, err)) {
            if (cycle > retry)
                return false;
            String msg = err.toString().toUpperCase();
            if (0 < msg.indexOf("ADDRESS ALREADY IN USE")) {
                try{Thread.currentThread().sleep(retry_wait_time);}catch(Exception ee){}
                return setRetention(cycle + 1, retry, retry_wait_time, fcfsSRC, retention, err);
            }else
                return setRetention(cycle + 1, retry, retry_wait_time, fcfsSRC, retention, err);
        }
        return true;
    }

    /**
     * retention is an absolute time in epoch seconds. It is turned into an offset from now,
     * written as "N+…" with years, days, hours and seconds, and sent either as a form POST to the
     * object or as a PUT to its metadata retention file.
     */
    private boolean setRetention(asysAgentArMediaHCP.NodeTimer nodetimer, String fcfsSRC, String retention, StringBuffer err) {
		HttpResponse response=null;
		HttpPost httpPostrequest = null ;
		HttpPut  httpPutRequest = null ;
		
		try {
			if(mHttpClient == null){
				mHttpClient = this.getResource(m_secureUser, m_securePswd, err);
				if(mHttpClient == null){
					return false;
				}
			}
			
			// A non-numeric value throws NumberFormatException, which is reported through the
			// generic handler as an IO Exception message.
			long tmp = Long.parseLong(retention);
			long current_time = System.currentTimeMillis() / 1000;
			tmp = tmp - current_time;
			if (tmp <= 0){
				err.append("Retention time couldn't be less than current time");
				return false;
			}
			
			// Days split out only when hours exceed 24, and years only when days exceed 365. So
			// tmp = 86400 gives "+24h", while tmp = 90061 gives hour 25, which becomes 1 day and 1
			// hour.
			long year = 0, day = 0, hour = 0, sec = 0;
			hour = tmp / 3600;
			sec = tmp;
			if (hour > 24) {
				day = hour / 24;
				hour = hour % 24;
				if (day > 365) {
				    year = day / 365;
					day = day % 365;
				}
			}
			// Seconds are the remainder within the hour, so minutes are folded in; 90061 % 3600 =
			// 61 gives "N+1d+1h+61s".
			sec = tmp % 3600;			
			StringBuffer maked = new StringBuffer();
			if (year > 0) maked.append("+" + String.valueOf(year) + "y");
			if (day > 0) maked.append("+" + String.valueOf(day) + "d");
			if (hour > 0) maked.append("+" + String.valueOf(hour) + "h");
			if (sec > 0) maked.append("+" + String.valueOf(sec) + "s");
			String postData="N"+maked.toString();
			String uri="";
			int success=0;// if PUT, success = 201
			// The POST branch runs only when md5Hash is non-empty; it starts as an empty string.
			if( md5Hash.length()>0) {// ARC first					 
				uri = nodetimer.m_server + "/" + fcfsSRC ;
				httpPostrequest=new HttpPost(uri) ;
				httpPostrequest.addHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("retention", postData));
				httpPostrequest.setEntity(new UrlEncodedFormEntity(nvps));	
				response = mHttpClient.execute(httpPostrequest);
			}else{ //HCP		
				// Only the first "fcfs_data" in the path is swapped, so a/fcfs_data/x is written
				// to a/fcfs_metadata/x/retention.txt.
				String metaLoc=fcfsSRC.replaceFirst("fcfs_data","fcfs_metadata");
				uri =  nodetimer.m_server + "/" + metaLoc + "/retention.txt" ;
				httpPutRequest=new HttpPut(uri) ;
				httpPutRequest.addHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
				
				List <NameValuePair> nvps = new ArrayList <NameValuePair>();
				nvps.add(new BasicNameValuePair("retention", postData));
				httpPutRequest.setEntity(new UrlEncodedFormEntity(nvps));		
				// The PUT branch also accepts 201 Created; the POST branch keeps success at 0, so
				// it accepts only 200 or 206.
				success = 201;
				response = mHttpClient.execute(httpPutRequest);
			}
						
			HCPUtils.dumpHttpResponse(response);
				
			if (response !=null  ){
				int statusCode = response.getStatusLine().getStatusCode();
				// A null response skips this block and falls through to return false with nothing
				// added to err.
				if(statusCode == 200 || statusCode == 206 || statusCode == success){
					return true ; // that's fine
				}else {					
					err.append(response.getStatusLine() + "--> Writing " + uri + " using address "
						+ nodetimer.m_server + "[set retention fail : "+ response.getFirstHeader("X-HCP-ErrorMessage") +" ]");
					m_mediaHcp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
					return false;
				} 
			}
		}catch (Exception e) {
			err.append("IO Exception " + e.getMessage());
			m_mediaHcp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
			return false;
		}finally{
		    if(httpPostrequest != null){
		    	httpPostrequest.releaseConnection();
		    }
		    if( httpPutRequest!=null)
		    {
		    	httpPutRequest.releaseConnection();
		    }
        }
        return false;
    }

    /**
     * Retries getb with the same cycle and retry rule as put; there is no stream to rewind because
     * each attempt issues a new GET.
     */
    public boolean get(int cycle, int retry, int retry_wait_time, String fileWritePath, String fcfsDST, StringBuffer err) {
        err.setLength(0);        
        asysAgentArMediaHCP.NodeTimer nodetimer = m_mediaHcp.getTimer();
        if (!getb(nodetimer, fileWritePath, fcfsDST, err)) {
            if (cycle > retry)
                return false;
            String msg = err.toString().toUpperCase();
            if (0 < msg.indexOf("ADDRESS ALREADY IN USE")) {
                try{Thread.currentThread().sleep(retry_wait_time);}catch(Exception ee){}
                return get(cycle + 1, retry, retry_wait_time, fileWritePath, fcfsDST, err);
            }else
                return get(cycle + 1, retry, retry_wait_time, fileWritePath, fcfsDST, err);
        }
        return true;
    }

    public boolean getb(asysAgentArMediaHCP.NodeTimer nodetimer, String fileWritePath, String fcfsDST, StringBuffer err) {
		HttpGet httpGetRequest = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			if(mHttpClient == null){
				mHttpClient = this.getResource(m_secureUser, m_securePswd, err);
				if(mHttpClient == null){
					return false;
				}
			}
			// "uri,start,length" requests a byte range of the object
			String strURI = fcfsDST;
			// A destination like "obj/a,100,50" splits into a URI plus a start and a length. Fewer
			// than three parts throws, and the generic handler reports it.
			long iStart = 0, iLength = 0;
			int pos = fcfsDST.indexOf(",");
			boolean isPartial = false;
			if(pos >= 0){
				String[] strInfo = fcfsDST.split(",");
				strURI = strInfo[0];
				iStart = Long.parseLong(strInfo[1]);
				iLength = Long.parseLong(strInfo[2]);
				isPartial = true;
			}			
			httpGetRequest = new HttpGet(nodetimer.m_server + "/" + strURI);
			httpGetRequest.addHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
			if(isPartial){
				// The range end is inclusive, so start 100 and length 50 request bytes=100-149.
				String strRange = "bytes=" + iStart + "-" + (iStart + iLength - 1);
				httpGetRequest.addHeader("Range", strRange );
			}
			HttpResponse response = mHttpClient.execute(httpGetRequest);
	        if (response != null) {
	            int statusCode = response.getStatusLine().getStatusCode();
				// 206 is accepted so ranged reads succeed along with full reads.
				if(statusCode == 200 || statusCode == 206){
					// status ok, read the body below
				}else {
					err.append(response.getStatusLine() + "--> Reading " + fcfsDST + " using address "
						+ m_baseUrl);
					m_mediaHcp.m_log.debug(0, "GET Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);                
					return false;	                
				}           	
	        } 
	
            InputStream iis = response.getEntity().getContent();
            // FileOutputStream truncates any existing file at fileWritePath before the body is
            // copied.
            fos = new FileOutputStream(fileWritePath);           
            final int BUFF_SIZE = 4096;
            byte[] data = new byte[BUFF_SIZE];
            int count = 0;
            while ((count = iis.read(data, 0, BUFF_SIZE)) != -1) {                                      
                fos.write(data, 0, count);
            }  
        } catch (HttpException e) {    
        	err.append(e.getReasonCode() + "," + e.getReason() + "," + e.getCause() + "," + e.getMessage());
            m_mediaHcp.m_log.debug(0, "GET Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
            return false;
        }catch (Exception e) {
        	err.append("IO Exception " + e.getMessage());
            m_mediaHcp.m_log.debug(0, "GET Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
            return false;
        }finally{
			try{
				 if(fos != null){
						 fos.close();
				 }
				 if(is != null){
						 is.close();
				 }
			} catch (Exception e) {
			}
		    // The file is closed first, and close failures are ignored, so releaseConnection
		    // always runs.
		    if(httpGetRequest != null){
			    	httpGetRequest.releaseConnection();
		    }
        }
        return true;
    }

    /**
     * Makes a single attempt with no retry wrapper. Only 200 or 206 count as success.
     */
    public boolean delete(String fcfsSRC, StringBuffer err) {
        asysAgentArMediaHCP.NodeTimer nodetimer = m_mediaHcp.getTimer();
        HttpResponse response = null;
        HttpDelete httpDelRequest = null;
        try {
			if(mHttpClient == null){
				mHttpClient = this.getResource(m_secureUser, m_securePswd, err);
				if(mHttpClient == null){
					return false;
				}
			}

			// With privileged delete on, an empty domain adds the plain privileged flag. Any other
			// domain, even one character long, adds the HCP form that also carries a reason
			// parameter.
			if (m_mediaHcp.m_privileged_delete == true) {
			    if(m_secureDomain.equalsIgnoreCase("") && m_secureDomain.length() < 1){
			    	httpDelRequest = new HttpDelete(nodetimer.m_server + "/" + fcfsSRC + HTTP_PRIVILEGED_STRING);
			    }else{
			    	httpDelRequest = new HttpDelete(nodetimer.m_server + "/" + fcfsSRC + HCP_PRIVILEGED_STRING);
			    }
			} else {
			    httpDelRequest = new HttpDelete(nodetimer.m_server + "/" + fcfsSRC);
			}
			httpDelRequest.addHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
						
			response = mHttpClient.execute(httpDelRequest);
			
	        if (response == null) {
	            return false;
	        }
	        
	        int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 200 || statusCode == 206){
				return true;
			}else {
			    	err.append(response.getStatusLine() + "--> DELETE " + fcfsSRC + " using address " + nodetimer.m_server);
				m_mediaHcp.m_log.debug(0, "Delete Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
				Header errorHeaders[] = null;
				// The HCP dialect adds the status code and reason to err; the X-Arc branch reads
				// its error header but adds nothing more to err.
				if(!m_secureDomain.equalsIgnoreCase("") && m_secureDomain.length() > 1){
			        err.append(response.getStatusLine().getStatusCode()+":: " + response.getStatusLine().getReasonPhrase());
			    }else{
			    	errorHeaders = response.getHeaders("X-ArcErrorMessage");
			    }
				return false;
			}
        }catch (HttpException e) {    
        	err.append(e.getReasonCode() + "," + e.getReason() + "," + e.getCause() + "," + e.getMessage());
            m_mediaHcp.m_log.debug(0, "Delete Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
            return false;
        }catch (Exception e) {
            err.append("IO Exception " + e.getMessage());
            m_mediaHcp.m_log.debug(0, "Delete Error - A HTTP error occurred - %1(%2).", err.toString(), nodetimer.m_server);
            return false;
		}finally{
		    if(httpDelRequest != null){
		    	httpDelRequest.releaseConnection();
		    }
        }
}
    
    /**
     * Sends a HEAD to the node's URL. Only 200 or 300 return true; any other status or exception
     * returns false with details appended to err.
     */
    public boolean checkHCPStatus(asysAgentArMediaHCP.NodeTimer nodetimer, String strURL, StringBuffer err){
    	HttpResponse response = null;
    	boolean returnval = true;
    	HttpHead httpRequest = null;
		
		try {
	    	if(nodetimer == null){
	    		err.append("Invalid node");
	    		return false;
	    	}
			if(mHttpClient == null){
				mHttpClient = this.getResource(m_secureUser, m_securePswd, err);
			}
			httpRequest = new HttpHead(nodetimer.m_server + "/" + strURL);
		    httpRequest.setHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
		  
			response = mHttpClient.execute(httpRequest);
			int statusCode = response.getStatusLine().getStatusCode();
            if(200 == statusCode || 300 == statusCode)
            {
		    	returnval = true;
            }else{
		    	returnval = false;
	            err.append("[" + strURL + "] Unexpected status returned from " + httpRequest.getMethod() + " (" + response.getStatusLine().getStatusCode() 
                		+ ": " + response.getStatusLine().getReasonPhrase() + ")"); 
            }
		} catch (HttpException e) {    
        	err.append(e.getReasonCode() + "," + e.getReason() + "," + e.getCause() + "," + e.getMessage());
			returnval = false;
        }catch (Exception e) {
        	err.append("Exception (" + e.getMessage() + ")");
			returnval = false;
		}
        return returnval;
    }

    /**
     * Succeeds if a WebDAV resource can be opened and closed on the HTTP node with NT credentials
     * built from user, password, server and domain.
     */
    public boolean checkStatus(StringBuffer err) {
        asysAgentArMediaHTTP.NodeTimer nodetimer = m_mediaHttp.getTimer();
        try {
            NTCredentials cred = new NTCredentials(m_secureUser, m_securePswd, m_secureServer, m_secureDomain);
            WebdavResource resource = new WebdavResource(nodetimer.m_server, cred);
            resource.close();
        }catch (Exception e) {
            err.append("WebDAV error " + e.getMessage());
            return false;
        }
        return true;
    }   


    //******************************************************************************
    // For HTTP.
    //******************************************************************************

	
	private HttpClient getResource(String inUsername, String inPassword, StringBuffer err) throws Exception {
	    // Runs the first time any operation finds mHttpClient null. The user name is
	    // Base64-encoded and the password MD5-digested; every request's "HCP user:password"
	    // Authorization header is built from these two values.
	    try{
	    	if(mHttpClient == null){
	    		synchronized(this){
	    			sEncodedUserName = HCPUtils.toBase64Encoding(inUsername);
	    			sEncodedPassword = HCPUtils.toMD5Digest(inPassword);	    			
	    			this.mHttpClient = HCPUtils.initHttpClient(maxHostConnections, maxTotalConnections, m_connTimeOut);
	    		}
	    	}
		    return mHttpClient;
	    }catch(Exception e){
	    	throw e;
	    }
    }
  
    /**
     * Returns "total,free,free" on success, or "" with err set on failure. With total 1000 and
     * used 400, the HCP branch returns "1000,600,600".
     */
    public String getSpace(StringBuffer err) {
		HttpResponse response = null;
		HttpGet httpRequest = null;
		HttpHead httpHeadRequest = null;
		String sRtnVal = null;
		
		try {			
			if(mHttpClient == null){
				mHttpClient = this.getResource(m_secureUser, m_securePswd, err);
			}
			asysAgentArMediaHCP.NodeTimer nodetimer = m_mediaHcp.getTimer();
			String usedStr = "";
			String totalStr = "";
			String objectStr = "";

			// A domain longer than one character reads the HCP statistics page; otherwise capacity
			// comes from X-Arc response headers on a HEAD request.
			if((m_secureDomain != null) && (m_secureDomain.length() > 1)) {

				httpRequest = new HttpGet(nodetimer.m_server + "/proc/statistics");
				httpRequest.setHeader("Authorization", "HCP " + this.sEncodedUserName + ":" + this.sEncodedPassword );
				response = mHttpClient.execute(httpRequest);
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent() ));
				String line = "";
				while ((line = rd.readLine()) != null) {
					if(line.indexOf("totalCapacityBytes=") > -1) {
						int linesize  = line.length();
						int pos1      = line.indexOf("=");			
						// The slice drops the character after '=' and the last character, so a
						// line of the form totalCapacityBytes="1000" yields 1000. Only this match
						// uses the untrimmed line.
						totalStr = line.substring(pos1 + 2 , linesize - 1);
					}
					if(line.indexOf("usedCapacityBytes=") > -1) {
						int linesize  = line.trim().length();
						int pos1      = line.trim().indexOf("=");			
						usedStr = line.trim().substring(pos1 + 2 , linesize - 1);
					}
					if(line.indexOf("objectCount=") > -1) {
						int linesize  = line.trim().length();
						int pos1      = line.trim().indexOf("=");			
						objectStr = line.trim().substring(pos1 + 2 , linesize - 1);
					}
				}

				// Missing or non-numeric values leave the strings empty, parsing fails, and the -1
				// values trigger the "invalid value" result.
				long lUsed   = -1;
				long lTotal  = -1;
				long lUnused = -1;

				try {
					lUsed   = Long.parseLong(usedStr);
					lTotal  = Long.parseLong(totalStr);
					lUnused = lTotal - lUsed;
				}catch (Exception e) {
					lUsed  = -1;
					lTotal = -1;
				}
				if (lUsed < 0 || lTotal < 0){
					err.append("invalid value is returned");
					return "";
				}

				// Free space, total minus used, fills both of the last two fields.
				sRtnVal = totalStr + "," + Long.toString(lUnused) + "," + Long.toString(lUnused);

			}else{
				//arc
				httpHeadRequest = new HttpHead(nodetimer.m_server);
				// This HEAD request is sent without an Authorization header.
				response = mHttpClient.execute(httpHeadRequest);
				Header availableHeaders[] = response.getHeaders("X-ArcAvailableCapacity");
				Header totalHeaders[] = response.getHeaders("X-ArcTotalCapacity");

				// usedStr holds the available capacity in this branch, so the result is
				// "total,available,available".
				if(availableHeaders != null && availableHeaders.length > 0){
					usedStr = availableHeaders[0].getValue();
				}

				if(totalHeaders != null && totalHeaders.length > 0){
					totalStr = totalHeaders[0].getValue();
				}
				long lUsed   = -1;
				long lTotal  = -1;

				try {
					lUsed   = Long.parseLong(usedStr);
					lTotal  = Long.parseLong(totalStr);
				}catch (Exception e) {
					lUsed  = -1;
					lTotal = -1;
				}
				if (lUsed < 0 || lTotal < 0){
					err.append("invalid value is returned");
					return "";
				}
				sRtnVal = totalStr + "," + usedStr + "," + usedStr;
				
			}
	   } catch (Exception e) {
			err.append("HCP error " + e.getMessage());
			return "";
	   } finally {
		    if(httpRequest != null){
	    		httpRequest.releaseConnection();
	    	}
		    if(httpHeadRequest != null){
	    		httpHeadRequest.releaseConnection();
	    	}
	    }
	   return sRtnVal;
    }
	
	/**
	 * Closes and clears the WebDAV handle; close errors are printed and swallowed, and the field
	 * is nulled either way.
	 */
	private void closeResource() {
	    try {
	        if (m_resource != null)
	            m_resource.close();
	    }catch(Exception ex) {
	    	ex.printStackTrace();
	        System.out.println(ex.getMessage());
	    }
	    m_resource = null;
	}
	
	/**
	 * Builds "base64(user):md5hex(password)". On any exception it logs and returns "".
	 */
	private String getHash(String userid, String passwd) {
		try {
		    String encryptUserId = Codecs.base64Encode(userid);
		    
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(passwd.getBytes());
			byte[] byteData = md.digest();
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<byteData.length; i++) {
			    // Adding 0x100 forces three hex digits, and substring(1) keeps the last two; byte
			    // 0x0a becomes "10a", then "0a".
			    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
			String encryptPasswd = sb.toString();

		    String sCookie = encryptUserId + ":" + encryptPasswd;
		    return sCookie;
		}catch (Exception e) {
		    m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1.", "Making Hash:" + e.getMessage(), "");
  		    return "";
		}
	}
	
    /**
     * Stops the idle-connection monitor if one was assigned; it does not close the HTTP client.
     */
    public void shutdown() {
    	if(idleConnectionMonitorThread != null){
    		idleConnectionMonitorThread.shutdown();
    	}
	}
		    
	/**
	 * Background loop that periodically asks a commons-httpclient connection manager to drop idle
	 * connections until shutdown() is called.
	 */
	public class IdleConnectionMonitorThread extends Thread {
		 private final MultiThreadedHttpConnectionManager connMgr;
		 private volatile boolean shutdown;

		 public IdleConnectionMonitorThread(MultiThreadedHttpConnectionManager connMgr) {
		     super("IdleConnectionMonitorThread");
		     this.connMgr = connMgr;
		 }

		 /**
		  * The loop waits idleTimeout seconds, then passes idleTimeout unchanged to
		  * closeIdleConnections. An interrupt ends the thread.
		  */
		 public void run() {
		     try {
		         while (!shutdown) {
		             synchronized (this) {
		                 wait(idleTimeout * 1000L);
		                 // Close idle connections
		                 connMgr.closeIdleConnections(idleTimeout);
		             }
		         }
		     } catch (InterruptedException ex) {
		         // terminate
		     }
		 }

		 /**
		  * The volatile flag makes the change visible to run(), and notifyAll wakes the wait
		  * early. closeIdleConnections still runs once more before the loop sees the flag and
		  * exits.
		  */
		 public void shutdown() {
		     shutdown = true;
		     synchronized (this) {
		         notifyAll();
		     }
		 }

	}
	
}
