/*
 * Collects volume rows, expression rows, domain rows and per-domain source lists through a chain
 * of gateway requests, each sent from the callback of the one before. start sends the volume
 * request, and handleResponse dispatches on the sub-command to store each result and send the next
 * request. The lookup methods read fields that only handleResponse fills, so they belong after the
 * chain finishes. The parsed expressions then decide which domains an element should be in and
 * when it should next be checked.
 */
package com.melrelix.agents.migration;

import com.melrelix.agents.data.asysadmin.asysContentParser;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//volume, content class and domain definitions fetched through the gateway
public class asysAgentMigDefs {
  private asysAgentMigProcess m_parent;
  private String              m_cclass;
  /**
   * Volume rows: column 0 is the volume id and column 1 the domain id it belongs to.
   */
  private asysParmResult      m_vols;
  /**
   * One row per expression: column 0 is the expression text, then pairs of (archive, type); row i
   * belongs to parser i in m_parsers.
   */
  private asysParmResult      m_ostates;
  private Vector              m_parsers = new Vector();
  /**
   * Domain rows: column 0 is the domain id, column 2 its address, column 3 its cache string.
   */
  private asysParmResult      m_archives;
  /**
   * Element i is the source list of m_archives row i, because the requests are sent in row order.
   */
  private Vector              m_archiveSrcs = new Vector();
  
  public asysAgentMigDefs(asysAgentMigProcess parent, String cclass) {
    m_parent = parent;
    m_cclass = cclass;
  }
  
  //start by queueing the first gateway request
  public boolean start(StringBuffer err){
    asysParmHashtable p = new asysParmHashtable();
    //first we need the list of volumes
    return m_parent.sendGateway(asysCmnd.NATIVE_BATCH_GETBATCHVOLUMES, p, null, err);    
  }
  
  //gateway command callback
  public boolean handleResponse(asysTransact t, asysParmHashtable pin, 
      StringBuffer err)throws Exception{
    String strWhere = "";
    try{
      // Any nonzero return code ends the chain here, whichever step it answers.
      if (t.m_rCode != 0){
        m_parent.m_parent.m_compLog.logMessage
          (3006, "Error response received getting content class or domain definitions from the server (%1).  Migration processing for content class %2 cannot continue.", 
              t.m_errMsg, m_cclass);
        err.append(m_parent.m_parent.m_compLog.getMessage
            (3006, "Error response received getting content class or domain definitions from the server (%1).  Migration processing for content class %2 cannot continue.", 
                t.m_errMsg, m_cclass));
        return false;
      }
      
      if (pin.m_subCmd == asysCmnd.NATIVE_BATCH_GETBATCHVOLUMES){
        strWhere = "Step1";
        m_vols = (asysParmResult) t.m_data;
        //next we need the content class definitions
        asysParmHashtable p = new asysParmHashtable();
        p.setValue("cclass", m_cclass);
        return m_parent.sendGateway(asysCmnd.NATIVE_BATCH_GETCCLASSONGOING, p, null, err);    
      }
      if (pin.m_subCmd == asysCmnd.NATIVE_BATCH_GETCCLASSONGOING){
        strWhere = "Step2";
        m_ostates = (asysParmResult) t.m_data;
        // Parsers are built before the next request, so a bad expression stops the chain early.
        if (!genParsers(err))
          return false;
        
        asysParmHashtable p = new asysParmHashtable();
        //next we need the list of domains
        return m_parent.sendGateway(asysCmnd.NATIVE_BATCH_GETARCHIVEDETAILS, p, null, err);    
      }
      if (pin.m_subCmd == asysCmnd.NATIVE_BATCH_GETARCHIVEDETAILS){
        strWhere = "Step3";
        m_archives = (asysParmResult) t.m_data;
        // With no domains, no source requests are sent and the chain ends.
        if (m_archives.count() > 0){
          asysParmVector row = m_archives.get(0);
          asysParmHashtable p = new asysParmHashtable();
          p.setValue("archiveid", row.get(0));
          //last we need the list of domain sources
          return m_parent.sendGateway(asysCmnd.NATIVE_BATCH_GETDOMAINARCHIVES, p, null, err);    
        }
        return false;
      }
      if (pin.m_subCmd == asysCmnd.NATIVE_BATCH_GETDOMAINARCHIVES){
        strWhere = "Step4";
        // The number of stored lists is also the index of the next domain to ask for: with 3
        // domains, after the second reply the size is 2 and row 2 is requested; after the third, 3
        // <= 3 ends the chain.
        m_archiveSrcs.addElement(t.m_data);
        if (m_archives.count() <= m_archiveSrcs.size())
          return false;
        asysParmVector row = m_archives.get(m_archiveSrcs.size());
        asysParmHashtable p = new asysParmHashtable();
        p.setValue("archiveid", row.get(0));
        //domain sources for the next domain
        return m_parent.sendGateway(asysCmnd.NATIVE_BATCH_GETDOMAINARCHIVES, p, null, err);    
      }
      return false;
    }
    catch (Exception e){
      // Only the step marker and the class name of the caught exception are kept in the new
      // exception.
      Exception ex = new Exception 
      ("asysAgentMigDefs.handleResponse()."+ strWhere + " section : " + e.getClass().toString());
      throw ex;
    }
  }
  /**
   * Returns the domain id of the volume and appends that domain's cache string to cache; returns
   * "" and leaves cache untouched when the volume is unknown.
   */
  public String getVolumeArchive(String volid, StringBuffer cache){
    for (int i = 0; i < m_vols.count(); i++){
      asysParmVector vol = m_vols.get(i);
      if (volid.equals(vol.get(0))){
        String scache = getArchiveCache(vol.get(1));
        cache.append(scache);
        return vol.get(1);
      }
    }
    return "";
  }
  
  public String getArchiveAddr(String archive) {
    for (int i = 0; i < m_archives.count(); i ++){
      asysParmVector archRow = m_archives.get(i);
      if (archive.equals(archRow.get(0)))
        return archRow.get(2);
    }
    return "";
  }

  public String getCacheArchive(String cache) {
    for (int i = 0; i < m_archives.count(); i++){
      asysParmVector archRow = m_archives.get(i);
      // Matches against the value asysAgentMig.getOrgCache derives from column 3, not the raw
      // column, and returns the first matching domain id.
      String scache = asysAgentMig.getOrgCache(archRow.get(3));
      if (cache.equals(scache))
        return archRow.get(0);
    }
    return "";
  }
  
  public String getArchiveCache(String archive){
    for (int i = 0; i < m_archives.count(); i ++){
      asysParmVector archRow = m_archives.get(i);
      if (archive.equals(archRow.get(0)))
        return archRow.get(3);
    }
    return "";
  }
  
  //from available archives, which choice to use this time
  public String getDomainSource(String target, Vector avail, int choice){
    asysParmVector srcs = null;
    String src = "";
    for (int i = 0; i < m_archives.count(); i++){
      asysParmVector archRow = m_archives.get(i);
      if (target.equals(archRow.get(0))){
        srcs = (asysParmVector) m_archiveSrcs.elementAt(i);
        break;
      }
    }
    if (srcs == null)
      return src;
    int trycnt = 0;
    for (int i = 0; i < srcs.count(); i++){
      for (int j = 0; j < avail.size(); j++){
        String availArchive = (String) avail.elementAt(j);
        if (srcs.get(i).equals(availArchive)){
          trycnt ++;
          
          if (trycnt == choice)
            src = availArchive;
          break;
        }
      }
      if (src.length() > 0)
        return src;
    }
    return src;
  }
  
  /**
   * Each true expression adds every archive in its row; type "1" is used as a domain id directly,
   * other types are cache strings mapped through getCacheArchive. The Hashtable removes
   * duplicates, so shouldBe gets each domain once, in no fixed order.
   */
  public boolean calcShouldBe(int age, int access, String uData, Vector archives, 
      Vector shouldBe, StringBuffer err){
    Hashtable tmp = new Hashtable();
    for (int i = 0; i < m_parsers.size(); i ++){
      asysContentParser parser = (asysContentParser) m_parsers.elementAt(i);
      boolean eret = parser.evalExpr(age, access, archives, uData, err);
      if (eret) {
        asysParmVector row = m_ostates.get(i);
        for (int idx = 1; row.count() > idx; idx += 2){
          String archive = row.get(idx);
          String atype = row.get(idx+1);
          if (atype.equals("1"))
            tmp.put(archive, archive);
          else {
            String ar = getCacheArchive(archive);
            tmp.put(ar, ar);
          }
        }
      }
      else 
        //there was an error
        if (err.length() > 0)
          return false;
    }
    Enumeration e = tmp.elements();
    while (e.hasMoreElements()){
      shouldBe.addElement(e.nextElement());
    }
    return true;
  }
 
  //go through the parsers and see what the next evaluation date is
  public int calcCheckHint(int age, int access, String uData, Vector archives){
    boolean[] cur = new boolean[m_parsers.size()];
    StringBuffer err = new StringBuffer();
    //evaluate all the statements with the current variables
    for (int i = 0; i < m_parsers.size(); i ++){
      asysContentParser parser = (asysContentParser) m_parsers.elementAt(i);
      boolean eret = parser.evalExpr(age, access, archives, uData, err);
      cur[i] = eret;
    }
    //now tease out the first date
    int  m_lowest = 2000000000;  //infinite
    for (int i = 0; i < m_parsers.size(); i ++){
      int tst;
      asysContentParser parser = (asysContentParser) m_parsers.elementAt(i);
      // True expressions are asked when they turn false, false ones when they turn true.
      if (cur[i])
        tst = parser.calcCheckHintFalse(age, access, archives, uData, err);
      else
        tst = parser.calcCheckHint(age, access, archives, uData, err);
      if (tst < m_lowest)
        m_lowest = tst;
    }
    return m_lowest;
  }
  
  /**
   * Parses every expression row in order so parser indexes match m_ostates rows; on failure
   * returns false and leaves the parsers already added in m_parsers.
   */
  private boolean genParsers(StringBuffer err){
    Vector archives = new Vector();
    for (int i = 0; i < m_ostates.count(); i ++) {
      asysParmVector row = m_ostates.get(i); 
      String expr = row.get(0);
      asysContentParser parser = new asysContentParser();
      if (!parser.parse(expr)){
        err.append("Content expression parser error");
        return false;
      }
      //test it out once with sample data and an empty archive list
      err.setLength(0);
      // A false result without error text is accepted; only a message counts as failure.
      if (!parser.evalExpr(20, 20, archives, "0", err)){
        if (err.length() > 0){
          String detail = err.toString();
          err.setLength(0);
          err.append(
              "Content expression parser error--> " + detail);
          return false;
        }
      }
      m_parsers.addElement(parser);
    }
    
    return true;
  }
  
 }
