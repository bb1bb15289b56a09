/*
 * Carries gateway transactions to a WebDAV server over HTTP and turns the replies into result rows
 * or lists. setDetails must run before startParms, which reads the configuration attributes into
 * defaulted fields, and initialize must run before handleTrans, which dispatches each method name
 * either to handleSearch or to the helper objects. handleSearch builds headers and an SQL body and
 * sends them through the synchronized handleRequest, which picks per-index credentials and retries
 * on redirect; buildSearchResult then converts the parsed elements into rows. The configured
 * fields, m_contentType and the lazily created helpers are shared by every transaction on one
 * instance.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.asysAgentDbKernal;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class extSearch {
  protected String m_szQueryGrammar = "";
  protected String m_szUserId;
  protected String m_szPassword;
  protected String m_szEClassColl;
  protected String m_szEClassFile;
  protected String m_szAuthentication;
  protected boolean    m_blnUseLogon;
  protected boolean    m_blnUseProxy;
  protected String     m_WorkSpace;
  protected String     m_WSProfile;
  protected String     m_PHP;
  protected String     m_szSearchDepth;
  protected String     m_szSearchRule;
  protected String     m_szAllColumns;
  protected String     m_szFormsOf;
  protected String     m_szSearchMethod;
  protected String     m_szCaseSensitive;
  protected String     m_szGatewayId;
  /**
   * Stays -1 unless a positive MAXRECORD attribute is given; startParms ignores zero, negative and
   * non-numeric values.
   */
  protected int        m_nMaxRecord    = -1;
  /**
   * Both timeouts keep 60 unless startParms parses a positive value; the HTTP timeout can further
   * be overridden per index in handleRequest.
   */
  protected int        m_nHttpTimeout  = 60;
  protected int        m_nApiTimeout   = 60;
  /**
   * Overwritten with the reply's content type after each successful exchange in handleRequest, so
   * it reflects the most recent request on this instance.
   */
  protected String     m_contentType   = "application/octet-stream";
  /**
   * When non-null, stop() deletes the webdav*.tmp files found in this directory.
   */
  protected String     m_szTempDir = null;
  protected asysAgentDbKernal       m_kernal        = null;
  protected extDefs        m_defs = null;
  protected extUtil        m_extUtil = null;
  protected extWebDav         m_extWebDav = null;
  protected extCmdElement         m_extCmdElement = null;
  protected extValidation         m_extValidation = null;
  private SimpleDateFormat m_idFormatter = null;
  protected String         m_szWebServer   = "DASL";

  public extSearch() {
    if (m_idFormatter == null)
      m_idFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
  }

  /**
   * Deletes every regular file in m_szTempDir whose name starts with webdav and ends with .tmp;
   * does nothing when the directory is unset.
   */
  public void stop() {
    if (m_szTempDir != null) {
      File f = new File(m_szTempDir);
      // listFiles returns null when the path is not a directory or cannot be read, hence the check
      // below.
      File [] flist = f.listFiles(new FilterFile());
      if (flist != null) {
        for (int i = 0; i < flist.length; i++) {
          File f1 = flist[i];
          // The result of delete is ignored, so a file that cannot be removed stays in place
          // without any error.
          f1.delete();
        }
      }
    }
  }

  /**
   * Stores the query grammar, kernel, definitions and gateway id; it has to run before startParms,
   * because a $$-prefixed password is resolved through m_kernal there.
   */
  protected void setDetails(String szQM, asysAgentDbKernal szKernal, extDefs defs, String gatewayId) {
    m_szQueryGrammar = szQM;
    m_kernal         = szKernal;
    m_defs             = defs;
    m_szGatewayId    = gatewayId;
  }

  /**
   * Reads connection and search settings from the attribute table, replacing each absent or
   * invalid value with a default. PHP, WORKSPACE, USER, PASSWORD, SEARCHRULE, FORMSOF and
   * APITIMEOUT are not trimmed first, so surrounding spaces change how they are compared or
   * parsed.
   */
  protected void startParms(String szAttrName, Hashtable htAttrs) {
    m_PHP     = (String)htAttrs.get("PHP");
    if (m_PHP == null)
      m_PHP = "";
    else
      if (m_PHP.length() > 0 && m_PHP.charAt(m_PHP.length()-1) != '/') m_PHP += "/";

    // WORKSPACE takes precedence over VRA; one leading slash is removed so that PHP plus workspace
    // contains a single separator, for example /ws becomes ws.
    m_WorkSpace     = (String)htAttrs.get("WORKSPACE");
    if (m_WorkSpace == null)
      m_WorkSpace = (String)htAttrs.get("VRA");
    if (m_WorkSpace == null)
      m_WorkSpace = "";
    else
      if (m_WorkSpace.length() > 0 && m_WorkSpace.charAt(0) == '/') m_WorkSpace = m_WorkSpace.substring(1);

    m_WSProfile   = (String)htAttrs.get("WSPROFILE");
    if (m_WSProfile == null)
      m_WSProfile = "";

    m_szUserId      = (String)htAttrs.get("USER");
    if (m_szUserId == null) m_szUserId = "";

    m_szPassword    = (String)htAttrs.get("PASSWORD");
    if (m_szPassword == null)
      m_szPassword = "";

    // Only passwords starting with $$ are looked up through the kernel shell; any other value is
    // used literally.
    if (m_szPassword.startsWith("$$")) {
      m_szPassword = m_kernal.m_shell.getExtPassword(m_szPassword);
    }

    m_szEClassFile  = (String)htAttrs.get("ECLASSFILE");
    if (m_szEClassFile == null)
        m_szEClassFile = "File";
    m_szEClassColl  = (String)htAttrs.get("ECLASSCOLL");
    if (m_szEClassColl == null)
        m_szEClassColl = "Folder";

    // Upper-cased so the exact BASIC/DIGEST comparison in handleRequest accepts any letter case;
    // for example digest selects digest authentication.
    m_szAuthentication = (String)htAttrs.get("AUTHENTICATION");
    if (m_szAuthentication == null)
      m_szAuthentication = "BASIC";
    else
      m_szAuthentication = m_szAuthentication.toUpperCase();

    // SEARCHDEPTH takes precedence over DEPTH. Only infinity in any letter case is kept, with its
    // case as given; every other value, including 0, becomes 1.
    String szTmp = (String)htAttrs.get("SEARCHDEPTH");
    if (szTmp == null)
      szTmp = (String)htAttrs.get("DEPTH");
    if (szTmp == null)
      m_szSearchDepth = "1";
    else {
      szTmp = szTmp.trim();
      if (szTmp.equalsIgnoreCase("infinity"))
        m_szSearchDepth = szTmp;
      else
        m_szSearchDepth = "1";
    }

    // Only 0, 1 or 2 after trimming are accepted; anything else becomes 0.
    szTmp = (String)htAttrs.get("SEARCHMETHOD");
    if (szTmp == null)
      m_szSearchMethod = "0";
    else {
      szTmp = szTmp.trim();
      if (szTmp.equals("0") || szTmp.equals("1") || szTmp.equals("2"))
         m_szSearchMethod = szTmp;
      else
         m_szSearchMethod = "0";
    }

    // Compared case-sensitively and untrimmed, so word or " PHRASE" fall back to WORD.
    m_szSearchRule = (String)htAttrs.get("SEARCHRULE");
    if (m_szSearchRule == null)
      m_szSearchRule = "WORD";
    else
      if (!m_szSearchRule.equals("WORD") && !m_szSearchRule.equals("PHRASE"))
         m_szSearchRule = "WORD";

    // Accepts only 0 or 1 after trimming; anything else becomes 0.
    szTmp = (String)htAttrs.get("ALLCOLUMNS");
    if (szTmp == null)
      m_szAllColumns = "0";
    else {
      szTmp = szTmp.trim();
      if (szTmp.equals("0") || szTmp.equals("1"))
        m_szAllColumns = szTmp;
      else
        m_szAllColumns = "0";
    }

    // Same rule as SEARCHRULE: only exact INFLECTIONAL or THESAURUS are kept, anything else
    // becomes INFLECTIONAL.
    m_szFormsOf = (String)htAttrs.get("FORMSOF");
    if (m_szFormsOf == null)
      m_szFormsOf = "INFLECTIONAL";
    else
      if (!m_szFormsOf.equals("INFLECTIONAL") && !m_szFormsOf.equals("THESAURUS"))
         m_szFormsOf = "INFLECTIONAL";

    // Not trimmed before parsing, so a value such as " 30" throws, the exception is swallowed and
    // the 60-second default stays; zero or negative numbers also keep the default.
    szTmp = (String)htAttrs.get("APITIMEOUT");
    if (szTmp != null && szTmp.length() > 0) {
      try {
        int n = Integer.parseInt(szTmp);
        if (n > 0)
          m_nApiTimeout = n;
      } catch (Exception e) { }
    }

    // HTTPTIMEOUT takes precedence over TIMEOUT.
    szTmp = (String)htAttrs.get("HTTPTIMEOUT");
    if (szTmp == null)
      szTmp = (String)htAttrs.get("TIMEOUT");
    if (szTmp != null && szTmp.length() > 0) {
      szTmp = szTmp.trim();
      try {
        int n = Integer.parseInt(szTmp);
        if (n > 0)
          m_nHttpTimeout = n;
      } catch (Exception e) { }
    }

    szTmp = (String)htAttrs.get("MAXRECORD");
    if (szTmp != null && szTmp.length() > 0) {
      szTmp = szTmp.trim();
      try {
        int n = Integer.parseInt(szTmp);
        if (n > 0)
          m_nMaxRecord = n;
      } catch (Exception e) { }
    }

    // Logon defaults to on; only 1, y or yes in any case keep it on, so any other text such as
    // true turns it off.
    szTmp = (String)htAttrs.get("USELOGON");
    if (szTmp == null) {
      m_blnUseLogon = true;
    } else {
      szTmp = szTmp.trim();
      szTmp = szTmp.toLowerCase();
      if (szTmp.equals("1") || szTmp.equals("y") || szTmp.equals("yes"))
        m_blnUseLogon = true;
      else
        m_blnUseLogon = false;
    }

    // USEPROXY follows the same rule as USELOGON.
    szTmp = (String)htAttrs.get("USEPROXY");
    if (szTmp == null) {
      m_blnUseProxy = true;
    } else {
      szTmp = szTmp.trim();
      szTmp = szTmp.toLowerCase();
      if (szTmp.equals("1") || szTmp.equals("y") || szTmp.equals("yes"))
        m_blnUseProxy = true;
      else
        m_blnUseProxy = false;
    }

    // The rule is inverted here: only 0, n or no turn case sensitivity off, and any other text,
    // including an empty string, leaves "1".
    szTmp = (String)htAttrs.get("CASESENSITIVE");
    if (szTmp == null) {
      m_szCaseSensitive = "1";
    } else {
      szTmp = szTmp.trim();
      szTmp = szTmp.toLowerCase();
      if (szTmp.equals("0") || szTmp.equals("n") || szTmp.equals("no"))
        m_szCaseSensitive = "0";
      else
        m_szCaseSensitive = "1";
    }
  }

  protected void endParms(String szAttrName) {
  }

  /**
   * Creates the utility and command-element helpers once and returns 0; handleTrans dereferences
   * m_extCmdElement for most methods and extWebDav is built with m_extUtil, so this has to run
   * first.
   */
  protected int initialize() {
    if (m_extUtil == null)
      m_extUtil = new extUtil();
    if (m_extCmdElement == null)
      m_extCmdElement = new extCmdElement(this, m_extUtil);
    return 0;
  }

  /**
   * Dispatches the method name case-insensitively and converts the handler's return code into
   * transaction state: 0 sets m_state to 8, and any other code is reported through
   * extConstant.setError with the text gathered in err.
   */
  protected void handleTrans(asysTransState ts, asysListMngr lMngr, String szMethod) {
    StringBuffer err = new StringBuffer();
    int rCode;

    if (szMethod.equalsIgnoreCase("SEARCH"))
        rCode = handleSearch(ts, lMngr, err);
    else if (szMethod.equalsIgnoreCase("PROPFIND"))
        rCode = m_extCmdElement.handlePropFindXvarm(ts, lMngr, err);
    else if (szMethod.equalsIgnoreCase("GETPROP"))
        rCode = m_extCmdElement.handleGetProp(ts, err);
    else if (szMethod.equalsIgnoreCase("GETATTR"))
        rCode = m_extCmdElement.handleGetAttr(ts, lMngr, err);
    else if (szMethod.equalsIgnoreCase("ADDATTR"))
        rCode = m_extCmdElement.handleAddAttr(ts, err);
    else if (szMethod.equalsIgnoreCase("DELETEATTR"))
        rCode = m_extCmdElement.handleDeleteAttr(ts, err);
    else if (szMethod.equalsIgnoreCase("GETCCLASS"))
        rCode = m_extCmdElement.handleGetCClass(ts, lMngr, err);
    else if (szMethod.equalsIgnoreCase("GETCONTENT"))
        rCode = m_extCmdElement.handleGetContent(ts, err);
    else if (szMethod.equalsIgnoreCase("GETECLASSES"))
        rCode = m_extCmdElement.handleGetEClasses(ts, err);
    else if (szMethod.equalsIgnoreCase("GETECLASSESATTR"))
        rCode = m_extCmdElement.handleGetEClassesAttr(ts, err);
    else if (szMethod.equalsIgnoreCase("UPDATEELEMENTDESCR"))
        rCode = m_extCmdElement.handleUpdateElementDescr(ts, err);
    else if (szMethod.equalsIgnoreCase("REMOVEELEMENT"))
        rCode = m_extCmdElement.handleRemoveElement(ts, err);
    else if (szMethod.equalsIgnoreCase("DELETEELEMENT"))
        rCode = m_extCmdElement.handleDeleteElement(ts, err);
    else if (szMethod.equalsIgnoreCase("INSERTELEMENT"))
        rCode = m_extCmdElement.handleInsertElement(ts, err);
    else if (szMethod.equalsIgnoreCase("ADDELEMENT"))
        rCode = m_extCmdElement.handleAddElement(ts, err);
    else if (szMethod.equalsIgnoreCase("GETELEMINFO"))
        rCode = m_extCmdElement.handleGetElementInfo(ts, lMngr, err);
    else if (szMethod.equalsIgnoreCase("GETPROFILES"))
        rCode = handleIndexGetProfiles(ts, err);
    else if (szMethod.equalsIgnoreCase("GETPROFILEPROPS"))
        rCode = handleIndexGetProfileProperties(ts, err);
    else if (szMethod.equalsIgnoreCase("AUTOMAP"))
        rCode = handleIndexAutoMap(ts, err);
    else if (szMethod.equalsIgnoreCase("PROPPATCH"))
        rCode = m_extCmdElement.handlePropPatch(ts, err);
    else if (szMethod.equalsIgnoreCase("WEBDAV")) {
      // The WebDAV helper is created on first use and reused by later WEBDAV calls.
      if (m_extWebDav == null)
        m_extWebDav = new extWebDav(this, m_extUtil);
      rCode = m_extWebDav.handleWebDav(ts, lMngr, err);
    } else {
        // An unrecognised method returns EXT_UNKNOWN_METHOD and puts the method name into the
        // error text.
        rCode = extConstant.EXT_UNKNOWN_METHOD;
        err.append(szMethod);
    }

    if (rCode != 0) {
        // An AUTOMAP result of 1 is not reported as an error: the state is set to 1 and m_needPool
        // names the pool to wait for, the main pool when no connection could be taken from it and
        // m_aPool otherwise.
        if (rCode == 1 && szMethod.equalsIgnoreCase("AUTOMAP")) {
          ts.m_state = 1;
          Object con = ts.m_db.getCon(m_defs.m_mainPool);
          if (con == null) {
            ts.m_db.m_needPool = m_defs.m_mainPool;
          } else {
            ts.m_db.m_needPool = m_defs.m_aPool;
          }
        } else
          extConstant.setError(m_szGatewayId, rCode, ts, err);
    } else
        ts.m_state = 8;
  }

  /**
   * Sends one HTTP request and leaves the parsed reply in ts.m_resData, returning 0 or a nonzero
   * code with text appended to err. It is synchronized, so requests on one instance run one at a
   * time and m_contentType is written under the lock.
   */
  protected synchronized int handleRequest(asysTransState ts, String url, String method, NVPair [] hdrs, byte [] bBody, StringBuffer err) {
    // PROPFINDWEBDAV, SEARCHDASL and PROPPATCHWEBDAV are sent as PROPFIND, SEARCH and PROPPATCH;
    // the unmapped name is still what the reply-parsing step compares and what a redirect passes
    // on.
    String szMethod = method;
    if (szMethod.equalsIgnoreCase("PROPFINDWEBDAV"))
      szMethod = "PROPFIND";
    else
    if (szMethod.equalsIgnoreCase("SEARCHDASL"))
      szMethod = "SEARCH";
    else
    if (szMethod.equalsIgnoreCase("PROPPATCHWEBDAV"))
      szMethod = "PROPPATCH";

    String szUrl = extUtil.convertString2UTF8(url);

    NVPair nvp = null;
    int hdrIndex = 0;
    // Finds the first header named Destination, matched in any letter case.
    for (hdrIndex=0; hdrIndex<hdrs.length; hdrIndex++) {
      if (hdrs[hdrIndex].getName().equalsIgnoreCase("Destination")) {
        nvp = hdrs[hdrIndex];
        break;
      }
    }
    // Its value goes through the same conversion as the URL and is written back into the caller's
    // array, so the caller sees the converted header.
    if (nvp != null) {
      String szDest = nvp.getValue();
      szDest = extUtil.convertString2UTF8(szDest);
      nvp = new NVPair("Destination", szDest);
      hdrs[hdrIndex] = nvp;
    }

    // Starts from the instance-wide settings; an index found for this transaction can override
    // each of them below.
    String szUseLogon = (m_blnUseLogon ? "1" : "0"), szUserId, szPassword, szHTTPTimeout, szAuthentication;
    szUserId         = m_szUserId;
    szPassword       = m_szPassword;
    szHTTPTimeout    = Integer.toString(m_nHttpTimeout);
    szAuthentication = m_szAuthentication;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String indexId = null;
    if (p != null) {
      // An explicit indexid wins; otherwise the index is derived from the first non-blank of
      // econid, eid, elementid and EID, checked in that order.
      indexId = p.getValue("indexid");
      if (indexId != null && indexId.trim().length() > 0) {
        indexId = extUtil.convertExternalId(indexId);
      } else {
        String elementId = p.getValue("econid");
        if (elementId == null || elementId.trim().length() <= 0) {
          elementId = p.getValue("eid");
          if (elementId == null || elementId.trim().length() <= 0) {
            elementId = p.getValue("elementid");
            if (elementId == null || elementId.trim().length() <= 0) {
              elementId = p.getValue("EID");
            }
          }
        }
        if (elementId != null && elementId.trim().length() > 0) {
          indexId = m_extUtil.getIndexId(elementId, m_szGatewayId);
        }
      }
      // Each override falls back to the instance value, so an index lacking, say, PASSWORD keeps
      // m_szPassword.
      if (indexId != null && !indexId.equals("")) {
        szUseLogon = m_defs.getExtIndexAttr(indexId,
                                            "USELOGON",
                                            (m_blnUseLogon ? "1" : "0"));
        szAuthentication = m_defs.getExtIndexAttr(indexId,
                                                  "AUTHENTICATION",
                                                  m_szAuthentication);
        szUserId = m_defs.getExtIndexAttr(indexId, "USER", m_szUserId);
        szPassword = m_defs.getExtIndexAttr(indexId,
                                            "PASSWORD",
                                            m_szPassword);
        szHTTPTimeout = m_defs.getExtIndexAttr(indexId,
                                               "HTTPTIMEOUT",
                                               Integer.toString(m_nHttpTimeout));
      }
    }

    extComm conn = new extComm(this, szUrl, szMethod, hdrs, bBody);
    // With logon on, the transaction's own user and password are forwarded and the configured ones
    // are ignored.
    if (szUseLogon.equals("1")) {
      conn.setUserId(ts.m_trans.m_user);
      conn.setPassword(ts.m_trans.m_pswd);
    } else {
      conn.setUserId(szUserId);
      conn.setPassword(szPassword);
    }

    // A per-index timeout that is not a number falls back to m_nHttpTimeout; for example "abc"
    // gives 60 with default settings.
    int nHTTPTimeout;
    try {
      nHTTPTimeout = Integer.parseInt(szHTTPTimeout);
    } catch (Exception e) {
      nHTTPTimeout = m_nHttpTimeout;
    }
    conn.setTimeout(nHTTPTimeout);

    // Only DIGEST selects digest authentication; BASIC and every other value use basic.
    if (szAuthentication.equals("BASIC")) {
      conn.setBasicAuthentication();
    } else if (szAuthentication.equals("DIGEST")) {
      conn.setDigestAuthentication();
    } else {
      conn.setBasicAuthentication();
    }
    // Connect, send and read run in order, each only if the previous returned 0, and the first
    // failure's message goes into err.
    int rc = conn.Connect();
    if (rc != 0)
      err.append(conn.getErrMsg());
    else {
      rc = conn.sendRequest();
      if (rc != 0)
        err.append(conn.getErrMsg());
      else {
        rc = conn.readResponse();
        if (rc != 0)
          err.append(conn.getErrMsg());
      }
    }

    if (rc == 0) {
      m_contentType = conn.getContentType();
      Vector vRes = new Vector();
      // parseResponseData fills vRes; an empty result leaves ts.m_resData null while rc stays 0.
      rc = conn.parseResponseData(vRes);
      if (rc != 0) {
          err.append(conn.getErrMsg());
          ts.m_resData = null;
      } else {
          if (vRes.size() > 0) {
              // Only a request whose original method is exactly SEARCH or PROPFIND
              // (case-sensitive) has the vector cleared and refilled by parsePropFindXvarm; other
              // methods keep the generic parse. Either way ts.m_resData becomes a list whose
              // single item is the vector.
              if (method.equals("SEARCH") || method.equals("PROPFIND")) {
                vRes.setSize(0);
                rc = conn.parsePropFindXvarm(vRes);
                if (rc != 0) {
                  err.append(conn.getErrMsg());
                  ts.m_resData = null;
                } else {
                  asysParmList pl = new asysParmList();
                  pl.add(vRes);
                  ts.m_resData = pl;
                }
              } else {
                asysParmList pl = new asysParmList();
                pl.add(vRes);
                ts.m_resData = pl;
              }
          } else
          ts.m_resData = null;
      }
    }
    // The connection is closed before any retry.
    conn.disConnect();
    // The retry reuses the same headers, body and original method, and its code is returned; text
    // already in err is kept.
    if (rc == 21) { // for redirect to other URL
      url = conn.getURL();
      conn = null;
      rc = handleRequest(ts, url, method, hdrs, bBody, err);
    }
    conn = null;
    return rc;
  }

  /**
   * Turns a header table into an NVPair array, adding Depth, Content-type text/xml, the
   * Accept-Encoding list and Connection Keep-Alive when they are absent.
   */
  protected NVPair [] buildHeader(asysParmHashtable pht) {
    NVPair [] hdrs = null;

    // The defaults are written into the caller's own table, so it holds them afterwards too. Names
    // are detected case-insensitively, so a key spelled depth suppresses the Depth default and
    // keeps its own spelling.
    if (pht != null && pht.m_table.size() > 0) {
      Hashtable ht = pht.m_table;
      int [] aSet = {0, 0, 0, 0};
      Enumeration e = ht.keys();
      while (e.hasMoreElements()) {
        String szKey = (String)e.nextElement();
        if (szKey.equalsIgnoreCase("Depth"))
          aSet[0] = 1;
        else if (szKey.equalsIgnoreCase("Content-type"))
          aSet[1] = 1;
        else if (szKey.equalsIgnoreCase("Accept-Encoding"))
          aSet[2] = 1;
        else if (szKey.equalsIgnoreCase("Connection"))
          aSet[3] = 1;
      }

      if (aSet[0] == 0)
        ht.put("Depth", m_szSearchDepth);

      if (aSet[1] == 0)
        ht.put("Content-type", "text/xml");

      if (aSet[2] == 0)
        ht.put("Accept-Encoding", "deflate, gzip, x-gzip, compress, x-compress");

      if (aSet[3] == 0)
        ht.put("Connection", "Keep-Alive");

      // The array is sized after the defaults are added and filled in Hashtable enumeration order,
      // which need not match insertion order.
      hdrs = new NVPair[ht.size()];
      int nSize = 0;
      Enumeration e1 = ht.keys();
      while (e1.hasMoreElements()) {
        String szKey = (String)e1.nextElement();
        String szValue = (String)ht.get(szKey);
        hdrs[nSize++] = new NVPair(szKey, szValue);
      }
    } else {
      // With a null or empty table the four defaults are returned in this fixed order.
      hdrs = new NVPair[4];
      hdrs[0] = new NVPair("Depth", m_szSearchDepth);
      hdrs[1] = new NVPair("Content-type", "text/xml");
      hdrs[2] = new NVPair("Accept-Encoding", "deflate, gzip, x-gzip, compress, x-compress");
      hdrs[3] = new NVPair("Connection", "Keep-Alive");
    }
    return hdrs;
  }

  /**
   * Reshapes ts.m_resData from a list holding one vector into a list of parameter tables: the
   * first holds every key/value of the Hashtable at vector index 0, and a second with key body is
   * added only when the vector has a String at index 1. A null m_resData is left unchanged.
   */
  protected void setReturnData(asysTransState ts) {
    asysParmList pl = (asysParmList)ts.m_resData;

    if (pl != null) {
      Vector vRes = (Vector)pl.m_items.get(0);
      asysParmHashtable pht = new asysParmHashtable();
      Hashtable ht = (Hashtable)vRes.get(0);
      String szBody = null;

      if (vRes.size() >= 2)
        szBody = (String)vRes.get(1);

      Enumeration e = ht.keys();
      while (e.hasMoreElements()) {
        String szKey = (String)e.nextElement();
        String szValue = (String)ht.get(szKey);
        pht.setValue(szKey, szValue);
      }

      // The original vector is dropped from the list before the tables are added, so m_resData no
      // longer holds it.
      pl.m_items.clear();
      pl.add(pht);

      if (szBody != null) {
        asysParmHashtable pht2 = new asysParmHashtable();
        pht2.setValue("body", szBody);
        pl.add(pht2);
      }
    }
    return;
  }

  /**
   * Runs a search: resolves the index id, optionally validates the request, sends httpsql as the
   * body of a SEARCH to PHP plus workspace, and on success builds the result rows. Returns the
   * first nonzero code from validation, the request or result building.
   */
  protected int handleSearch(asysTransState ts, asysListMngr lMngr, StringBuffer err) {
    int rCode = 0;
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    String indexId = p.getValue("indexid");

    // check if any index mapping for this adapter & indexid
    indexId = extUtil.convertExternalId(indexId);

    // validate search request, if needed
    String szSearchValidationModule = m_defs.getExtIndexFieldValue(indexId, "SEARCHVALIDATIONMODULE", "");
    // Validation runs only when the index defines SEARCHVALIDATIONMODULE; a nonzero answer ends
    // the search before any request is sent.
    if (szSearchValidationModule.length() > 0) {
      if (m_extValidation == null)
        m_extValidation = new extValidation(this);
      rCode = m_extValidation.isSearchOk(ts, szSearchValidationModule, err);
      if (rCode != 0) {
        return rCode;
      }
    }

    String szSql        = p.getValue("httpsql");
    String szColMap     = p.getValue("httpcols");
    // PHP and workspace are each resolved in three layers: instance value, then index field value,
    // then index attribute, each layer defaulting to the one before.
    String szPHP        = m_defs.getExtIndexFieldValue(indexId, "PHP", m_PHP);
    String szWorkSpace  = m_defs.getExtIndexFieldValue(indexId, "WORKSPACE", m_WorkSpace);
    szPHP = m_defs.getExtIndexAttr(indexId, "PHP", szPHP);
    szWorkSpace = m_defs.getExtIndexAttr(indexId, "WORKSPACE", szWorkSpace);
    if (szPHP.length() > 0) {
      if (szPHP.charAt(szPHP.length()-1) != '/')
        szPHP += "/";
    }

    if (szWorkSpace.length() > 0) {
      if (szWorkSpace.charAt(0) == '/')
        szWorkSpace = szWorkSpace.substring(1);
    }

    String szHref = szPHP + szWorkSpace;

    if (rCode == 0) {
      String islist = p.getValue("islist");
      Vector cols = m_extUtil.parseColList(p.getValue("collist"), false, ";");

      // httpheader is a semicolon-separated list of Name:Value entries; entries with no colon or a
      // colon in first position are skipped, and the value after the first colon is kept
      // untrimmed.
      String szHeaders = p.getValue("httpheader");
      Vector vHeader = null;
      if (szHeaders != null && szHeaders.length() > 0)
        vHeader = m_extUtil.parseColList(szHeaders, false, ";");

      asysParmHashtable pht = new asysParmHashtable();
      boolean blnDepth = false;
      if (vHeader != null) {
        for (int i=0; i<vHeader.size(); i++) {
          String szHeader = (String)vHeader.elementAt(i);
          int nPos = szHeader.indexOf(":");
          if (nPos > 0) {
            String szHeaderName = szHeader.substring(0, nPos);
            pht.setValue(szHeaderName, szHeader.substring(nPos+1));
            if (szHeaderName.equalsIgnoreCase("Depth"))
              blnDepth = true;
          }
        }
      }

      // Without a Depth entry in httpheader, the depth comes from the index SEARCHDEPTH attribute
      // or the instance depth, so pht is never empty when buildHeader is called.
      if (!blnDepth) {
        String searchDepth = m_defs.getExtIndexAttr(indexId, "SEARCHDEPTH", m_szSearchDepth);
        pht.setValue("Depth", searchDepth);
      }

      NVPair [] hdrs = buildHeader(pht);
      byte [] bBody = null;
      // A null httpsql makes getBytes throw; the exception is swallowed and the request goes out
      // with a null body.
      try {
        bBody = szSql.getBytes("UTF-8");
      } catch (Exception e) {
      }

      // On success the list left in ts.m_resData by handleRequest is read by buildSearchResult,
      // which also receives the resolved PHP and workspace.
      rCode = handleRequest(ts, szHref, "SEARCH", hdrs, bBody, err);
      if (rCode == 0)
        rCode = buildSearchResult(ts, szPHP, szWorkSpace, islist, lMngr, cols, szColMap, err);
    }
    return rCode;
  }

  /**
   * Converts the parsed elements into rows with one column per entry of cols, either spooled into
   * a new list or collected in an asysParmResult, and puts rowsize, indexid, listid and totalrecs
   * into ts.m_resParm. The first vColMap.size() entries of cols are taken to be the mapped
   * properties in httpcols order; further entries are matched against the $...$ placeholders. Any
   * exception becomes EXT_BUILDRESULT_ERROR with its message in err.
   */
  protected int buildSearchResult(asysTransState ts, String szPHP, String szWorkSpace, String islist, asysListMngr lMngr, Vector cols, String szColMap, StringBuffer err) {
    asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
    // Read from the raw indexid parameter, not the converted value handleSearch used.
    String szIndexId = p.getValue("indexid");
    int rc = 0;
    try {
      asysParmResult res = new asysParmResult();
      asysParmVector colList = res.getColumnList();
      asysParmVector colClass = res.getColumnClass();
      // Row size starts at 96 and grows by 16 per placeholder and by the field size, or 16 if
      // unknown, per other column; for example $ELEMENTID$ plus a 40-byte field gives 96+16+40 =
      // 152.
      int maxrowsize = 96;
      int colsize = 0;
      for (int i=0; i<cols.size(); i++) {
        String reqCol = (String)cols.elementAt(i);
        if (reqCol.equals("$INDEXID$")) {
          colList.add("Index ID");
          colClass.add("");
          maxrowsize += 16;
        } else if (reqCol.equals("$GATEWAY$")) {
          colList.add("Adapter ID");
          colClass.add("");
          maxrowsize += 16;
        } else if (reqCol.equals("$SCLASS$")) {
          colList.add("Security Class");
          colClass.add("NONE");
          maxrowsize += 16;
        } else if (reqCol.equals("$ECLASS$")) {
          colList.add("Element Class");
          colClass.add("");
          maxrowsize += 16;
        } else if (reqCol.equals("$DESCR$")) {
          colList.add("Description");
          colClass.add("");
          maxrowsize += 16;
        } else if (reqCol.equals("$ELEMENTID$")) {
          colList.add("Element ID");
          colClass.add("");
          maxrowsize += 16;
        } else {
          int nFSize = m_defs.getExtFieldSize(szIndexId, reqCol);
          if (nFSize > 0)
            colsize = nFSize;
          else
            colsize = 16;
          colList.add(reqCol);
          colClass.add("");
          maxrowsize += colsize;
        }
      }

      asysParmHashtable pRet = new asysParmHashtable();
      pRet.setValue("rowsize", Integer.toString(maxrowsize));
      pRet.setValue("indexid", szIndexId);

      asysListSpool spool = null;
      // islist "0" collects rows in res without a list; any other value creates a spooled list
      // sized to maxrowsize, and a null islist throws, ending in EXT_BUILDRESULT_ERROR.
      if (islist.equals("0")) {
        pRet.setValue("listid", "");
      } else {
        spool = lMngr.createList(maxrowsize, "USER_ANY");
        pRet.setValue("listid", spool.m_listId);
        spool.setColInfo(colList, colClass);
      }
      // Set before rows are built, so after a spool failure the caller still sees the listid.
      ts.m_resParm = pRet;

      int totalRecs = 0;
      // A missing security class becomes an empty string on every row.
      String sclass = m_defs.getUserSClass(szIndexId);
      if (sclass == null)
        sclass = "";

      asysParmList vResult = (asysParmList)ts.m_resData;
      Vector vColMap = m_extUtil.parseColList(szColMap, false, ";");
      if (vResult != null) {
        Vector vRes = (Vector)vResult.m_items.get(0);
        String szVRA = m_extCmdElement.getVirtualRoot(szIndexId);
        String szEClassFile = m_szEClassFile;
        String szEClassColl = m_szEClassColl;
        for (int j=0; j<vRes.size(); j++) { // go through the result set and build the rows
          totalRecs ++;
          extElement elem = (extElement)vRes.get(j);
          asysParmVector row = new asysParmVector();
          listElement le = new listElement();
          String eclass = elem.getEClass();
          // An element with no element class is treated as a file (type 0, ECLASSFILE), any other
          // as a collection (type 1, ECLASSCOLL).
          if (eclass == null || eclass.trim().length() <= 0) {
              eclass = szEClassFile;
              le.nElementType = 0;
          } else {
              eclass = szEClassColl;
              le.nElementType = 1;
          }
          // Missing properties become empty strings, and a missing content length becomes 0.
          le.szContentLength = (elem.getContentLength() == null ? "0" : elem.getContentLength());
          le.szContentType   = (elem.getContentType()   == null ? ""  : elem.getContentType());
          le.szDisplayName   = (elem.getDisplayName()   == null ? ""  : elem.getDisplayName());
          le.szHREF          = (elem.getHREF()          == null ? ""  : elem.getHREF());
          le.szLastModifiedDate = (elem.getLastModifiedDate() == null ? "" : elem.getLastModifiedDate());
          le.szCreationDate  = (elem.getCreationDate()  == null ? ""  : elem.getCreationDate());
          le.szFileName      = "";
          // The virtual root is stripped with a case-insensitive prefix test, then the index id is
          // appended; for example root /Docs/, href /docs/a.txt and index IX give a.txt:IX.
          String internalId = le.szHREF.toLowerCase();
          String szLoc      = szVRA.toLowerCase();
          if (internalId.startsWith(szLoc))
            internalId = le.szHREF.substring(szVRA.length());
          else
            internalId = le.szHREF;
          internalId += ":" + szIndexId;
          String eid = extUtil.makeExistingId(m_szGatewayId, internalId, eclass);

          le.szElementId = eid;
          // Each row opens with the element id and security class before the column values.
          row.setValues(eid, sclass);

          // Property names are trimmed before lookup; values are converted from ISO 8601 to GMT
          // when the field type for that column is 2 or the name contains getlastmodified or
          // creationdate.
          for (int i=0; i<vColMap.size(); i++) {
            String name = (String)vColMap.elementAt(i);
            String value = null;
            if (name != null)
              value = elem.getProp(name.trim());
            if (value == null)
              value = "";
            else {
              int nFieldType = m_defs.getExtFieldType(szIndexId, (String)cols.elementAt(i));
              if (nFieldType == 2 || name.indexOf("getlastmodified") >= 0 || name.indexOf("creationdate") >= 0)
                value = m_extUtil.ConvISO8601DateToGMT(value);
            }
            row.add(value);
          }

          // Remaining columns produce a value only for a recognised placeholder; any other name
          // adds nothing to the row.
          for (int i=vColMap.size(); i<cols.size(); i++) {
            String reqCol = (String)cols.elementAt(i);
            if (reqCol.equals("$INDEXID$")) {
              row.add(szIndexId);
            } else if (reqCol.equals("$GATEWAY$")) {
              row.add(m_szGatewayId);
            } else if (reqCol.equals("$SCLASS$")) {
              row.add(sclass);
            } else if (reqCol.equals("$ECLASS$")) {
              row.add(eclass);
            } else if (reqCol.equals("$DESCR$")) {
              row.add(le.szDisplayName);
            } else if (reqCol.equals("$ELEMENTID$")) {
              row.add(le.szElementId);
            }
          }

          // On a failed addRow the list is marked finished and closed, and EXT_SPOOL_ERROR is
          // returned with the spool's message.
          if (spool != null) {
            if (!spool.addRow(row)) {
              err.append(spool.m_lastError);
              rc = extConstant.EXT_SPOOL_ERROR;
              spool.setLastRow();
              lMngr.closeList(spool.m_listId);
              return rc;
            }
          } else {
            res.add(row);
          }
        }
      }

      // totalrecs counts every element read from the reply.
      pRet.setValue("totalrecs", Integer.toString(totalRecs));

      // With a spool, res holds only the column info since the rows went into the list; without
      // one it also holds every row.
      if (spool != null) {
        ts.m_resData = res;
        spool.setLastRow();
      } else
        ts.m_resData = res;
    } catch (Exception se) {
      err.append(se.getMessage());
      rc = extConstant.EXT_BUILDRESULT_ERROR;
    }

    return rc;
  }

  protected int handleIndexGetProfiles(asysTransState ts, StringBuffer err) {
    int rc = 0;
    return rc;
  }

  protected int handleIndexGetProfileProperties(asysTransState ts, StringBuffer err) {
    int rc = 0;
    return rc;
  }

  protected int handleIndexAutoMap(asysTransState ts, StringBuffer err) {
    int rc = 0;
    return rc;
  }

  /**
   * Selects the temporary files stop() removes: regular files whose names start with webdav and
   * end with .tmp.
   */
  public class FilterFile implements FileFilter{
    public boolean accept(File f) {
      if (f.getName().startsWith("webdav") && f.getName().endsWith(".tmp") && f.isFile())
        return true;
      return false;
    }
  }
}
