/*
 * Moves archive objects to and from an HTTP server picked through the media agent's getTimer().
 * Writes are PUTs with a retention query, reads are GETs that can be limited to a byte range, HEAD
 * probes give existence, size and capacity, there is DELETE, and a recursive WebDAV listing builds
 * the inventory. The public retrying wrappers call single-attempt methods. Those methods take the
 * instance's one lazily built HttpClient from getResource, execute a method, release its
 * connection and mostly end in closeResource, which drops the cached WebDAV resource used by the
 * listing. When user and password are both set, requests passed through setHashToMethod also carry
 * a cookie made from Codecs.base64Encode of the user and an MD5 hex of the password. The first
 * client build attaches a pooled connection manager and starts a thread that sweeps idle
 * connections until shutdown().
 */
package com.melrelix.agents.archive;

import com.melrelix.agents.data.searchext.Codecs;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmVector;
import com.melrelix.util.asysListSpool;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpParams;
import org.apache.webdav.lib.WebdavResource;

/**
 * This class contains functions used to manage objects on an HTTP/WebDAV archive
 */
public class HTTPInterface {	

  /**
   * Supplies the target node through getTimer() on each operation, whose m_server is the base URL
   * that request paths are appended to, and the log that failures go to.
   */
  private asysAgentArMediaHTTP m_mediaHttp;

  /**
   * Default retention used by putb when a call passes an empty retention; it is then sent as an
   * additive value with an 's' suffix.
   */
  private String m_retention;
  /**
   * Selects the credential kind in getResource and getDavResource: 1 builds NT credentials from
   * user, password, server and domain, 2 builds plain user/password credentials, and any other
   * value uses none.
   */
  private int m_secureType;
  private String m_secureUser;
  private String m_securePswd;
  private String m_secureDomain;
  private String m_secureServer;
  private String m_tempDir;

  /**
   * Built once by getResource and then reused by the HTTP operations; its creation is synchronized
   * on this.
   */
  private HttpClient m_httpclient = null;
  /**
   * Started with the first client build and stopped only through shutdown().
   */
  IdleConnectionMonitorThread idleConnectionMonitorThread = null;
  /**
   * WebDAV resource cached by getDavResource for inventory listing; closeResource closes it and
   * sets it back to null.
   */
  private WebdavResource m_resource;
  private final String HTTP_RETENTION_STRING = "?retention=";
  /**
   * Timeout in milliseconds for connecting, socket reads and waiting on the pool; the constructor
   * replaces this default.
   */
  private int m_connTimeOut = 60000;
  /**
   * Cookie value from getHash, left empty unless user and password are both non-empty. An empty
   * value turns off the cookie and Host header in setHashToMethod and selects the metadata-file
   * form of setRetention.
   */
  private String md5Hash = "";
  private int maxTotalConnections;
  private int maxHostConnections;
  /**
   * Seconds between idle sweeps, and the idle age past which pooled connections are closed; the
   * monitor thread reads it on each loop.
   */
  private int idleTimeout = 120;

   /**
    * Stores settings only; no connection is made until the first operation calls getResource. User
    * and password must be non-null, since their lengths are read to decide whether to compute the
    * cookie hash.
    */
   public HTTPInterface(asysAgentArMediaHTTP altagentarmediahttp,
          String retention,
          int secureType,
          String secureUser,
          String securePswd,
          String secureDomain,
          String secureServer,
          String tempDir,
          int cTimeOut,
          int maxTotalConnections,
          int maxHostConnections) {
    m_resource = null;
    m_mediaHttp = altagentarmediahttp;
    m_retention = retention;	
    m_secureType = secureType;
    m_secureUser = secureUser;
    m_securePswd = securePswd;
    m_secureDomain = secureDomain;
    m_secureServer = secureServer;
    m_tempDir = tempDir;
    m_connTimeOut = cTimeOut;
    if ((m_secureUser.length() > 0) &&
            (m_securePswd.length() > 0)) {
      md5Hash = getHash(m_secureUser, m_securePswd);      
    }
    this.maxTotalConnections = maxTotalConnections;
    this.maxHostConnections = maxHostConnections;
  }

  public void setIdleTimeout(int idleTimeout) {
    this.idleTimeout = idleTimeout;
  }

  public String getRetention() {
    return m_retention;
  }

  public void setRetention(String retention) {
    m_retention = retention;
  }
  
  // not supported over HTTP
  public boolean createDir(String file, StringBuffer err) {
    return false;
  }

  // put operation with retry
  public boolean put(int cnt, int retry, int retryInterval, InputStream is, long streamLen, String file, String retention, StringBuffer err) {
    // Each attempt clears err, so after the last failure it holds only that attempt's message.
    // Attempts go on while cnt stays at or below retry. With cnt 0 and retry 2, calls with cnt 0,
    // 1, 2 and 3 are made and the one at 3 returns false, so four PUTs in all.
    err.setLength(0);
    // Marking at the start lets a failed attempt rewind the stream before the next PUT; the
    // largest read limit keeps the mark valid however much the first try consumed.
    if (is.markSupported())
      is.mark(Integer.MAX_VALUE);

    // The node is fetched anew on each attempt, so a retry goes to whatever node getTimer()
    // returns at that time.
    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    if (putb(node, is, streamLen, file, retention, err) == false) {
      if (cnt > retry) {
        return false;
      }
      // A failed rewind ends the retries at once with false.
      if (is.markSupported())
        try { is.reset(); } catch (Exception re) { return false; }
      String msg = err.toString().toUpperCase();
      // A pause of retryInterval ms happens only when indexOf finds the phrase at a position above
      // 0; every other failure is retried immediately with the same arguments.
      if (msg.indexOf("ADDRESS ALREADY IN USE") > 0) {
        try {
          Thread.currentThread().sleep(retryInterval);
        } catch (Exception e) {
        }
        return put(cnt + 1, retry, retryInterval, is, streamLen, file, retention, err);
      }
      return put(cnt + 1, retry, retryInterval, is, streamLen, file, retention, err);
    }
    return true;
  }

  /**
   * Set by each putb call to choose between the additive and the absolute retention query; it is
   * kept as instance state, not per call.
   */
  private int retentionType = 0;


  // put operation
  public boolean putb(asysAgentArMediaHTTP.NodeTimer node, InputStream is, long streamLen, String file, String retention, StringBuffer err) {

    HttpClient client = null;
    // A null client leaves the reason in err, as written by getResource.
    client = getResource(node, err);
    if (client == null)
      return false;

    PutMethod testput = null;
    try {
      // need to check if retention time is assigned or not
      // retentionType == 0 (additional), retentionType == 1 (absolute)
      if (retention.length() < 1) {
        // An empty argument falls back to the instance default and is sent as additive seconds.
        // For example, a default of "3600" on file "a/b" gives PUT <server>/a/b?retention=A+3600s,
        // while a caller's own value is appended unchanged after ?retention=.
        retention = m_retention;
        retentionType = TYPE_ADD;
      } else
        retentionType = TYPE_ABSOLUTE;

      // When both the argument and the default are empty, the PUT carries no retention query.
      if (retention.length() <= 0)
        testput = new PutMethod(node.m_server + "/" + file);
      else
      if (retentionType == TYPE_ADD)
        testput = new PutMethod(node.m_server + "/" + file +
                HTTP_RETENTION_STRING + "A+" + retention + "s");
      else
        testput = new PutMethod(node.m_server + "/" + file +
                HTTP_RETENTION_STRING + retention);

      setHashToMethod(client, testput);

      // The body streams from is, with the caller's streamLen sent as the content length.
      testput.setRequestBody(is);
      testput.setRequestContentLength(streamLen);

      int status = client.executeMethod(testput);
      // Only 201 counts as direct success. Any other status triggers a HEAD on the same URL. If
      // the object is there with length streamLen, or streamLen is 0, the write is taken as
      // already done and true is returned. Otherwise the object is deleted, the delete's status is
      // ignored, and false is returned with the HEAD's reason in brackets.
      if (status != 201) {
        StringBuffer addRplyBuff = new StringBuffer();
        boolean isExisting = getack(client, node.m_server + "/" + file, streamLen, addRplyBuff);
        if (isExisting) {
          m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", "A file specified in a PUT already exists (" + file + ").", node.m_server);
          return true;
        } else {
          //Delete file if exist
          DeleteMethod delMethod = new DeleteMethod(node.m_server + "/" + file);
          setHashToMethod(client, delMethod);
          status = client.executeMethod(delMethod);
          delMethod.releaseConnection();

          err.append(testput.getStatusLine() + "--> Writing "
                  + file + " using address " + node.m_server + "[" + addRplyBuff.toString() + "]");
          m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
          return false;
        }
      }

      
      // The hash response header is checked even after a 201. An empty value, or one longer than
      // 10 characters with no space, makes the write count as failed, so the object is deleted and
      // false is returned. A missing header passes.
      Header localHeader = testput.getResponseHeader("X-ArcHash");
      if (localHeader != null)
      {
        String hashvalue = localHeader.getValue();
        if (hashvalue.length() <= 0 || (hashvalue.length() > 10 && hashvalue.indexOf(" ") == -1))
        {
          //Delete file if exist
          DeleteMethod delMethod = new DeleteMethod(node.m_server + "/" + file);
          setHashToMethod(client, delMethod);
          status = client.executeMethod(delMethod);
          delMethod.releaseConnection();

          err.append("IO Exception - put file with wrong hash value : " + hashvalue);
          m_mediaHttp.m_log.logMessage(561, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
          return false;
        }
      }
      // The input stream is closed only on this success path; failure paths leave it open so put
      // can reset it for the next attempt.
      is.close();
    } catch (HttpException ht) {
      // Protocol-level failures report reason code, reason, cause and message joined by commas.
      err.append(ht.getReasonCode() + "," + ht.getReason() + "," + ht.getCause() + "," + ht.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      return false;
    } catch (Exception e) {
      err.append("IO Exception " + e.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      e.printStackTrace();
      return false;
    } finally {
      // Runs on every exit, including the early returns: the connection goes back to the pool and
      // the cached WebDAV resource is dropped.
      if (testput != null)
        testput.releaseConnection();
      closeResource();
    }
    return true;
  }

  public boolean setRetention(int cnt, int retry, int retryInterval, String file, String retention, StringBuffer err) {
    // Same retry scheme as put: err is cleared per attempt, attempts go on until cnt exceeds
    // retry, and only the address-in-use phrase found past position 0 causes a pause. There is no
    // stream to rewind here.
    err.setLength(0);

    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    if (setRetention(node, file, retention, err) == false) {
      if (cnt > retry) {
        return false;
      }
      String msg = err.toString().toUpperCase();
      if (msg.indexOf("ADDRESS ALREADY IN USE") > 0) {
        try {
          Thread.currentThread().sleep(retryInterval);
        } catch (Exception e) {
        }
        return setRetention(cnt + 1, retry, retryInterval, file, retention, err);
      }
      return setRetention(cnt + 1, retry, retryInterval, file, retention, err);
    }
    return true;
  }

  // set retention operation  
  private boolean setRetention(asysAgentArMediaHTTP.NodeTimer node, String file, String retention, StringBuffer err) {

    HttpMethod testput = null;

    // retention is an absolute time in epoch seconds; a null or empty value fails before any
    // client is obtained.
    if ((retention == null) || (retention.length() < 1)) {
      err.append("invalid retention parameter");
      return false;
    }

    HttpClient client = null;
    client = getResource(node, err);
    if (client == null)
      return false;

    try {

      // A non-numeric value throws here and is reported through the generic catch as an IO
      // Exception message.
      long original = Long.parseLong(retention);
      original -= (System.currentTimeMillis() / 1000l);

      // The remaining seconds must be positive; a time at or before now fails without sending a
      // request.
      if (original <= 0) {
        err.append("Retention time couldn't be less than current time");
        return false;
      }

      long year = 0L, day = 0L, hour = 0L, sec = 0L;
      // Splits the remaining seconds into 365-day years, days, hours and a seconds remainder.
      // Minutes are not separated, so anything below an hour stays in seconds. Days are split off
      // only when hours exceed 24, and years only when days exceed 365, so exactly 86400 s stays
      // "+24h".
      hour = original / 3600L;
      sec = original;
      if (hour > 24L) {
        day = hour / 24L;
        hour = hour % 24L;
        if (day > 365L) {
          year = day / 365L;
          day = day % 365L;
        }
      }
      // For example, with 90061 s left, hour 25 exceeds 24 and gives day 1 and hour 1, and sec is
      // 90061 % 3600 = 61, so the offsets become "+1d+1h+61s".
      sec = original % 3600L;

      StringBuffer ttl = new StringBuffer();
      if (year > 0L)
        ttl.append("+" + year + "y");
      if (day > 0L)
        ttl.append("+" + day + "d");
      if (hour > 0L)
        ttl.append("+" + hour + "h");
      if (sec > 0L)
        ttl.append("+" + sec + "s");

      // The offsets follow the N in the order years, days, hours, seconds, and zero parts are left
      // out.
      String setPath = "N" + ttl.toString();
      String reqURL = "";
      String retention_xml = null;
      int successCode = 0;
      // With a cookie hash, the value is POSTed as a form field named retention to the object URL,
      // and success is 200. Otherwise it is PUT as the body of retention.txt under the path made
      // by replacing the first fcfs_data with fcfs_metadata, so fcfs_data/x/y becomes
      // fcfs_metadata/x/y/retention.txt, and success is 201.
      if (md5Hash.length() > 0) {
        reqURL = node.m_server + "/" + file;
        testput = new PostMethod(reqURL);
        NameValuePair nvp1 = new NameValuePair("retention", setPath);
        NameValuePair[] nvpData = {nvp1};
        ((PostMethod) testput).setRequestBody(nvpData);
        successCode = 200;
      } else {
        String metaFile = file.replaceFirst("fcfs_data", "fcfs_metadata");
        reqURL = node.m_server + "/" + metaFile + "/retention.txt";
        testput = new PutMethod(reqURL);
        retention_xml = setPath;
        ((PutMethod) testput).setRequestBody(retention_xml);
        successCode = 201;
      }
      setHashToMethod(client, testput);

      int status = client.executeMethod(testput);
      if (status != successCode) {
        // The text includes the server's error-message header, which concatenates as "null" when
        // absent.
        err.append(testput.getStatusLine() + "--> Writing "
                + reqURL + " using address " + node.m_server + "[set retention fail : "
                + testput.getResponseHeader("X-HCP-ErrorMessage") + " ]");
        m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
        return false;
      }
    } catch (Exception e) {
      err.append("IO Exception " + e.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      return false;
    } finally {
      if (testput != null)
        testput.releaseConnection();
      closeResource();
    }
    return true;
  }

  // get operation with retry
  public boolean get(int cnt, int retry, int retryInterval, String local, String remote, StringBuffer err) {
    // Same retry scheme as put; the local file is rewritten from scratch on each attempt because
    // getb opens it without append.
    err.setLength(0);

    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    if (getb(node, local, remote, err) == false) {
      if (cnt > retry) {
        return false;
      }
      String msg = err.toString().toUpperCase();
      if (msg.indexOf("ADDRESS ALREADY IN USE") > 0) {
        try {
          Thread.currentThread().sleep(retryInterval);
        } catch (Exception e) {
        }
        return get(cnt + 1, retry, retryInterval, local, remote, err);
      }
      return get(cnt + 1, retry, retryInterval, local, remote, err);
    }
    return true;
  }

  // get operation
  public boolean getb(asysAgentArMediaHTTP.NodeTimer node, String local, String remote, StringBuffer err) {

    HttpClient client = null;
    client = getResource(node, err);
    if (client == null)
      return false;

    GetMethod testget = null;
    FileOutputStream fp = null;
    InputStream ip = null;
    try {
      String oPath = remote;
      long start = 0;
      long len = 0;
      // remote may be "path,start,len" to request part of the object; "obj,100,50" sends Range
      // bytes=100-149. A missing or non-numeric part throws and fails the read.
      int index = remote.indexOf(",");
      boolean isRangeGet = false;
      if (index >= 0) {
        String[] arParam = remote.split(",");
        oPath = arParam[0];
        start = Long.parseLong(arParam[1]);
        len = Long.parseLong(arParam[2]);
        isRangeGet = true;
      }

      testget = new GetMethod(node.m_server + "/" + oPath);

      if (isRangeGet == true) {
        String range = "bytes=" + start + "-" + (start + len - 1L);
        testget.setRequestHeader(new Header("Range", range));
      }

      setHashToMethod(client, testget);

      int status = client.executeMethod(testget);
      // 200 for a whole object and 206 for a range are both accepted; either way the body is
      // copied to local in 4096-byte reads.
      if (status != 200 && status != 206) {
        err.append(testget.getStatusLine() + "--> Reading " + remote
                + " using address " + node.m_server);
        m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
        return false;
      }

      ip = testget.getResponseBodyAsStream();
      // The local file is created or truncated only after a good status, so a failed request
      // leaves an existing file untouched.
      fp = new FileOutputStream(local);
      int BUFF_SIZE = 4096;
      byte[] buffer = new byte[BUFF_SIZE];
      int len2 = 0;
      while ((len2 = ip.read(buffer, 0, BUFF_SIZE)) != -1) {
        fp.write(buffer, 0, len2);
      }

    } catch (HttpException ht) {
      err.append(ht.getReasonCode() + "," + ht.getReason() + "," + ht.getCause() + "," + ht.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      return false;
    } catch (Exception e) {
      err.append("IO Exception " + e.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      return false;
    } finally {
      // Both streams are closed, with errors ignored, before the connection is released.
      try {
        if (fp != null)
          fp.close();
        if (ip != null)
          ip.close();
      } catch (Exception e1) {
      }
      if (testget != null)
        testget.releaseConnection();
      closeResource();
    }
    return true;
  }

  public long exists(String file, StringBuffer err) {
    HeadMethod testhead = null;
    // -1 is returned unless a 200 or 300 answer arrives, including when no client can be built. A
    // missing or non-numeric Content-Length throws into the generic catch and still leaves -1. err
    // is not cleared here, so text is appended to what the caller passed.
    long size = -1;

    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    HttpClient client = null;
    client = getResource(node, err);
    if (client == null)
      return -1;

    testhead = new HeadMethod(node.m_server + "/" + file);
    try {
      setHashToMethod(client, testhead);

      int returnValue = client.executeMethod(testhead);
      // Both 200 and 300 count as the object existing, its size the Content-Length. Any other
      // status is put into err as "HTTP/1.1 <code>".
      if (returnValue == 200 || returnValue == 300) {
        size = Long.parseLong(testhead.getResponseHeader("Content-Length").getValue());
      } else {
        err.append("HTTP/1.1 " + returnValue);
      }

    } catch (HttpException ht) {
      err.append(ht.getReasonCode() + "," +
              ht.getReason() + "," +
              ht.getCause() + "," +
              ht.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
    } catch (Exception e) {
      err.append("IO Exception " + e.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
    } finally {
      if (testhead != null)
        testhead.releaseConnection();
      closeResource();
    }
    return size;
  }

  /**
   * Uses the caller's client and a full URL to check whether an object already exists with the
   * expected size; putb calls it after a non-201 PUT. Unlike most operations here, it neither
   * builds a client nor calls closeResource.
   */
  public boolean getack(HttpClient client, String file, long streamLen, StringBuffer err) {

    HeadMethod testhead = null;

    try {
      testhead = new HeadMethod(file);
      setHashToMethod(client, testhead);

      int status = client.executeMethod(testhead);
      // Only 200 counts as existing. The error-message header's string form, or a fixed conflict
      // text when that header is absent, goes into err.
      if (status != 200) {
        Header errHeader = testhead.getResponseHeader("X-HCP-ErrorMessage");
        String errCode = (errHeader == null) ? null : errHeader.toString();
        if (errCode == null)
          errCode = "IO Exception - confliction detect error";
        err.append(errCode);
        testhead.releaseConnection();
        return false;
      }

      String sLen = testhead.getResponseHeader("Content-Length").getValue();
      // A streamLen of 0 skips the size comparison, so any existing object then matches; an
      // expected 1024 against a Content-Length of 1000 fails.
      if (streamLen != 0 && streamLen != Long.parseLong(sLen)) {
        err.append("IO Exception - existed put file having a different file size : " + sLen + "[expected " + streamLen + "]");
        return false;
      }
    } catch (HttpException ht) {
      err.append(ht.getReasonCode() + "," + ht.getReason() + "," + ht.getCause() + "," + ht.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1.", err.toString(), "");
      return false;
    } catch (Exception e) {
      err.append("IO Exception " + e.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1.", err.toString(), "");
      return false;
    } finally {
      if (testhead != null)
        testhead.releaseConnection();
    }
    return true;
  }

  // delete operation
  public boolean delete(String file, StringBuffer err) {

    // A single attempt with no retry, against the node getTimer() returns at call time.
    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    HttpClient client = null;
    client = getResource(node, err);
    if (client == null)
      return false;

    DeleteMethod testdelete = null;
    try {
      testdelete = new DeleteMethod(node.m_server + "/" + file);

      setHashToMethod(client, testdelete);
      int status = client.executeMethod(testdelete);
      if (status != 200) {
        err.append(testdelete.getStatusLine() + "--> Reading " + file
                + " using address " + node.m_server);
        m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
        return false;
      }
    } catch (HttpException ht) {
      err.append(ht.getReasonCode() + "," + ht.getReason() + "," + ht.getCause() + "," + ht.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      return false;
    } catch (Exception e) {
      err.append("IO Exception " + e.getMessage());
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1(%2).", err.toString(), node.m_server);
      return false;
    } finally {
      if (testdelete != null)
        testdelete.releaseConnection();
      closeResource();
    }
    return true;
  }

  // inventory operation (recursive WebDAV listing)
  public boolean getInventory(String file, asysListSpool os, int length, StringBuffer err) {
    // Adds one row per non-collection resource under file and recurses into each collection. A row
    // holds the path, with its first length characters removed when it is longer than length, then
    // the content length and two empty values. For example, length 5 turns "/arch/x/y.dat" into
    // "/x/y.dat".
    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    WebdavResource rs = getDavResource(node, err);

    if (rs == null) {
      return false;
    }

    try {
      // The previous path is saved so it can be put back on the resource once this level's listing
      // is done.
      String prev = rs.getPath();
      rs.setPath(file);

      // The listing is fetched before any recursion, so the loop walks a fixed array even after
      // nested calls change the resource.
      WebdavResource[] resources = rs.listWebdavResources();
      for (int i = 0; i < resources.length; i++) {
        String path = resources[i].getPath();
        if (resources[i].isCollection() == true) {
          // A failure in a nested collection stops the whole walk and returns false after
          // restoring this level's path.
          if (getInventory(path, os, length, err) == false) {
            rs.setPath(prev);
            closeResource();
            return false;
          }
        } else {
          asysParmVector row = new asysParmVector();
          if (path.length() > length) {
            path = path.substring(length);
          }
          row.setValues(path,
                  Long.toString(resources[i].getGetContentLength()),
                  "",
                  "");
          os.addRow(row);
        }
      }
      closeResource();
      rs.setPath(prev);
    } catch (Exception e) {
      err.append("WebDAV error " + e.getMessage());
      closeResource();
      return false;
    }

    return true;
  }

  public boolean checkHTTPStatus(asysAgentArMediaHTTP.NodeTimer node, String tempPath, StringBuffer err) {
    HttpClient client = getResource(node, err);

    if (client == null) {
      return false;
    }

    // Only 200 or 300 gives true. Any exception other than HttpException is reported as "Time out"
    // with its message.
    HeadMethod testhead = new HeadMethod(node.m_server + "/" + tempPath);
    boolean status = false;
    try {
      setHashToMethod(client, testhead);
      int returnValue = client.executeMethod(testhead);
      if (returnValue == 200 || returnValue == 300) {
        status = true;
      } else {
        status = false;
        err.append("HTTP/1.1 " + returnValue);
      }
    } catch (HttpException ht) {
      err.append(ht.getReasonCode() + "," +
              ht.getReason() + "," +
              ht.getCause() + "," + ht.getMessage());
    } catch (Exception e) {
      err.append("Time out (" + e.getMessage() + ")");
    } finally {
      testhead.releaseConnection();
      closeResource();
    }

    return status;
  }

  // check connection state
  public boolean checkStatus(StringBuffer err) {
    // Tests reachability by opening and closing a WebDAV resource on the node's base URL, always
    // with NT credentials whatever m_secureType holds; it uses neither the cached client nor the
    // cached resource.
    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    try {
      NTCredentials defaultcreds = new NTCredentials(m_secureUser, m_securePswd,
              m_secureServer, m_secureDomain);
      WebdavResource rs = new WebdavResource(node.m_server, defaultcreds);
      rs.close();
    } catch (Exception e) {
      err.append("WebDAV error " + e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Returns the shared client, building it on first use. The lock makes concurrent first calls
   * build a single client and start one monitor thread. Later calls return the cached client
   * without applying pool settings again.
   */
  private HttpClient getResource(asysAgentArMediaHTTP.NodeTimer node, StringBuffer err) {
    // node timer object null checking
    if (node == null) {
      err.append("Invalid node");
      return null;
    }

    // m_httpclient belongs to this instance, so it is built once with this instance's
    // credentials, timeouts and pool limits and reused afterwards.
    synchronized (this) {
      if (m_httpclient != null)
        return m_httpclient;

      try {
        // Credentials are set on the client state with the domain as realm and the server as host.
        if (m_secureType == 1) {
          // Windows domain authentication
          NTCredentials defaultcreds =
                  new NTCredentials(m_secureUser, m_securePswd,
                  m_secureServer, m_secureDomain);

          HttpClient ntlm = new HttpClient();
          ntlm.getState().setCredentials(m_secureDomain, m_secureServer, defaultcreds);
          ntlm.setConnectionTimeout(m_connTimeOut);
          ntlm.setTimeout(m_connTimeOut);
          m_httpclient = ntlm;
        } else if (m_secureType == 2) {
          // simple authentication
          UsernamePasswordCredentials defaultcreds =
                  new UsernamePasswordCredentials(m_secureUser, m_securePswd);

          HttpClient ntlm = new HttpClient();
          ntlm.getState().setCredentials(m_secureDomain, m_secureServer, defaultcreds);
          ntlm.setConnectionTimeout(m_connTimeOut);
          ntlm.setTimeout(m_connTimeOut);
          m_httpclient = ntlm;
        } else {
          // no authentication
          HttpClient client = new HttpClient();
          client.setConnectionTimeout(m_connTimeOut);
          client.setTimeout(m_connTimeOut);
          m_httpclient = client;
        }
      } catch (Exception e) {
        err.append("HttpClient error " + e.getMessage());
        m_httpclient = null;
      }

      // The same millisecond timeout is applied again through client parameters and on the
      // connection manager; the manager timeout is passed as a Long and the others as Integer.
      HttpParams params = m_httpclient.getParams();
      params.setParameter("http.socket.timeout", m_connTimeOut);
      params.setParameter("http.connection.timeout", m_connTimeOut);
      params.setParameter("http.connection-manager.timeout", new Long(m_connTimeOut));

      // The client gets its own pooled manager, sized by the constructor's totals, with the
      // per-host limit applying to any host.
      MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
      HttpConnectionManagerParams managerParams = connectionManager.getParams();

      // Set the socket timeout (SO_TIMEOUT) in milliseconds. A timeout value of zero is interpreted as an infinite timeout
      managerParams.setSoTimeout(m_connTimeOut);

      // Set timeout until a connection is etablished. A value of zero means the timeout is not used
      managerParams.setConnectionTimeout(m_connTimeOut);

      // set maximum connections, important, if not set the default maxConnectionPerHost=2 applies
      managerParams.setMaxTotalConnections(this.maxTotalConnections)           ;
      managerParams.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION, this.maxHostConnections);

      m_httpclient.setHttpConnectionManager(connectionManager);

      // The monitor thread is bound to this manager and is started at most once per instance.
      if (idleConnectionMonitorThread == null) {
        idleConnectionMonitorThread = new IdleConnectionMonitorThread(connectionManager);
        idleConnectionMonitorThread.start();
      }

    }
    return m_httpclient;
  }

  /**
   * Reads capacity from a HEAD on the node's base URL and returns "total,avail,avail", with the
   * available figure standing for both the soft and hard value; headers of 1000 and 400 give
   * "1000,400,400". A status other than 200 or 300 returns "" with nothing in err, and a missing
   * header throws into the outer catch.
   */
  public String getSpace(StringBuffer err) {
    asysAgentArMediaHTTP.NodeTimer node = m_mediaHttp.getTimer();
    HttpClient client = null;
    client = getResource(node, err);
    HeadMethod h = new HeadMethod(node.m_server);

    //gets web server capacity
    try {
      int status = client.executeMethod(h);
      if (status != 200 && status != 300) {
        return "";
      }
      String retAvail = h.getResponseHeader("X-ArcAvailableCapacity").getValue();
      String retTotalCap = h.getResponseHeader("X-ArcTotalCapacity").getValue();
      long availCap = -1;
      long totalCap = -1;
      // Non-numeric values end as -1, just like negative ones, and both fail with an error text.
      try {
        availCap = Long.parseLong(retAvail);
        totalCap = Long.parseLong(retTotalCap);
      } catch (Exception e) {
        availCap = -1;
        totalCap = -1;
      }

      if (availCap < 0 || totalCap < 0) {
        err.append("invalid value is returned");
        return "";
      }
      return retTotalCap + "," + retAvail + "," + retAvail; //total, avail (soft), avail (hard)
    } catch (Exception e) {
      err.append("HTTP error " + e.getMessage());
      return "";
    } finally {
      h.releaseConnection();
    }
  }

  /**
   * Returns the cached resource if there is one. Otherwise it connects to the node's base URL with
   * credentials chosen as in getResource and caches the result. A failed connect leaves the cache
   * empty and returns null with the reason in err.
   */
  private WebdavResource getDavResource(asysAgentArMediaHTTP.NodeTimer node, StringBuffer err) {

    if (m_resource != null)
      return m_resource;

    try {
      if (m_secureType == 1) {
        // Windows domain authentication
        NTCredentials defaultcreds =
                new NTCredentials(m_secureUser, m_securePswd,
                m_secureServer, m_secureDomain);
        WebdavResource rs = new WebdavResource(node.m_server, defaultcreds);
        m_resource = rs;
        return rs;
      } else if (m_secureType == 2) {
        // simple authentication
        UsernamePasswordCredentials defaultcreds =
                new UsernamePasswordCredentials(m_secureUser, m_securePswd);
        WebdavResource rs = new WebdavResource(node.m_server, defaultcreds);
        m_resource = rs;
        return rs;
      }
      // no authentication
      WebdavResource rs = new WebdavResource(node.m_server);
      m_resource = rs;
      return rs;
    } catch (Exception e) {
      err.append("WebDAV error " + e.getMessage());
    }

    return null;
  }

  /**
   * Does nothing when no resource is cached. The reference is cleared even if close throws, so the
   * next getDavResource connects afresh.
   */
  private void closeResource() {
    try {
      if (m_resource != null)
        m_resource.close();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println(e.getMessage());
    }
    m_resource = null;
  }

  /**
   * Acts only when a cookie hash exists. It sets the Host header to the domain, clears all cookies
   * in the client's state, and adds one auth cookie for the request's host with path "/", so the
   * request carries just this cookie.
   */
  private void setHashToMethod(HttpClient httpClient, HttpMethod httpMethod) {
    if (md5Hash.length() > 0) {
      httpMethod.setRequestHeader("Host", m_secureDomain);
      Cookie plainCookiee = new Cookie(httpMethod.getHostConfiguration().getHost(), "hcp-ns-auth",
              md5Hash, "/", -1, false);
      httpClient.getState().clearCookies();
      httpClient.getState().setCookiePolicy(CookiePolicy.getDefaultPolicy());
      httpClient.getState().addCookie(plainCookiee);
    }
  }

  /**
   * Builds "<Codecs.base64Encode of user>:<lowercase hex MD5 of password>", with the password
   * bytes in the platform default charset. Each digest byte becomes two hex digits by adding 0x100
   * and dropping the leading 1: byte 0x0a gives 266, then "10a", then "0a". On failure the error
   * is logged and "" is returned, which leaves cookie auth off.
   */
  private String getHash(String user_id, String passwd) {
    try {
      String encryptUserId = Codecs.base64Encode(user_id);
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(passwd.getBytes());
      byte byteData[] = md.digest();
      //convert the byte to hex format
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < byteData.length; i++) {
        sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
      }
      String encryptPasswd = sb.toString();

      String sCookie = encryptUserId + ":" + encryptPasswd;

      return sCookie;
    } catch (Exception e) {
      m_mediaHttp.m_log.debug(0, "Warning - A HTTP error occurred - %1.", "Making Hash:" + e.getMessage(), "");
    }
    return "";
  }

  /**
   * Only the monitor thread is stopped. The client and its pool are left as they
   * are.
   */
  public void shutdown() {
    // Does nothing until the first client build has started the thread.
    if (idleConnectionMonitorThread != null)
      idleConnectionMonitorThread.shutdown();
  }

  /**
   * Sweeps one connection manager: after each wait of idleTimeout seconds it closes pooled
   * connections idle longer than that, until shutdown() sets the flag and wakes it.
   */
  public class IdleConnectionMonitorThread extends Thread {

    private final MultiThreadedHttpConnectionManager connMgr;
    /**
     * volatile so the thread in run sees the flag that shutdown() sets from another thread.
     */
    private volatile boolean shutdown;

    public IdleConnectionMonitorThread(MultiThreadedHttpConnectionManager connMgr) {
      super("IdleConnectionMonitorThread");
      this.connMgr = connMgr;
    }

    @Override
    public void run() {
      try {
        while (!shutdown) {
          synchronized (this) {
            // wait releases the lock and returns on timeout or on the notify from shutdown(); an
            // idleTimeout of 0 makes it wait until notified. After a shutdown wake-up, one last
            // sweep runs before the loop sees the flag.
            wait(idleTimeout * 1000L);
            // idleTimeout is in seconds, closeIdleConnections expects milliseconds
            connMgr.closeIdleConnections(idleTimeout * 1000L);
          }
        }
      } catch (InterruptedException ex) {
      }
    }

    public void shutdown() {
      // The flag is set before notifyAll, so the woken thread exits at its next loop check instead
      // of waiting another period.
      shutdown = true;
      synchronized (this) {
        notifyAll();
      }
    }
  }
  /**
   * Values of retentionType: TYPE_ADD sends the retention as A+<n>s, and TYPE_ABSOLUTE sends the
   * caller's value as given.
   */
  private static final int TYPE_ADD = 0;
  private static final int TYPE_ABSOLUTE = 1;
}
