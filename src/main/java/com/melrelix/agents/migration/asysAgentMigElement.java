/*
 * Tracks one element's known copies and decides its next migration action. doAction computes,
 * once, the domains the element should be in; findNextStep then queues with the parent process a
 * move to a missing domain (1), otherwise a delete from a surplus copy (2), otherwise a new check
 * time (3). groupDone receives the result of a queued action and retries a move with another
 * source, drops a deleted copy, or steps again. The public fields carry the details of the current
 * action for the process.
 */
package com.melrelix.agents.migration;

import java.util.Vector;

//each object in the cache that needs to be migrated
public class asysAgentMigElement {
  private asysAgentMigProcess m_parent;
  private String   m_cclass;
  public String   m_elementId  = "";
  public String   m_gData  = "";
  /**
   * Last value from calcCheckHint; action 3 is queued only when it changes.
   */
  public int      m_checkHint = 0;
  
  public long     m_fsize; 
  public int      m_create; 
  public int      m_access = 0;
  public int      m_ctype;
  public Vector   m_locs = new Vector();
  /**
   * Null until the first doAction, which marks the first pass.
   */
  public Vector   m_shouldBe; 
  public String   m_delVol; 
  public String   m_delKey; 
  /**
   * Which matching source getDomainSource picks for the current move, starting at 1.
   */
  public int      m_try = 1; 
  public String   m_srcKey; 
  public String   m_dstVol; 
  public String   m_dstKey; 

  public class eLoc {
    public String   m_volid;
    public String   m_filekey;
    /**
     * Empty until doAction fills it from the volume, unless the second addLocation overload sets
     * it.
     */
    public String   m_archive = "";
    public String   m_cache   = "";
    public int      m_writeDate   = 0;
    public int      m_retention   = -2;
    public long     m_filesize    = 0;
    public String   m_checksum    = "";
  }
  
 
  public asysAgentMigElement(asysAgentMigProcess parent, String cclass){
    m_parent = parent;
    m_cclass = cclass;
  }
  
  //add a location of the element
  public void addLocation(String volid, String filekey, 
      long fsize, int create, int access, int ctype, int write, int retention, 
      String checksum){
    m_fsize =fsize; 
    m_create=create; 
    if (access > m_access)
      m_access=access;
    m_ctype = ctype;
    eLoc el = new eLoc();
    el.m_volid = volid;
    el.m_filekey = filekey;
    el.m_writeDate = write;
    el.m_retention = retention;
    el.m_filesize=fsize;
    el.m_checksum=checksum;
    m_locs.addElement(el);
  }
  
  public void addLocation(String volid, String filekey, 
      String archive, String cache){
    eLoc el = new eLoc();
    el.m_volid   = volid;
    el.m_filekey = filekey;
    el.m_archive = archive;
    el.m_cache   = cache;
    m_locs.addElement(el);
  }
  
  public boolean doAction(asysAgentMigDefs d, StringBuffer err){
    //first time through, calc shouldbe
    boolean ret = true;
    if (m_shouldBe == null){
      StringBuffer cache = new StringBuffer();
      //do the conversion from volume to archive
      for (int i = 0; i < m_locs.size(); i ++){
        eLoc el = (eLoc) m_locs.elementAt(i);
        // getVolumeArchive appends, so the buffer is reset for each location.
        cache.setLength(0);
        el.m_archive = d.getVolumeArchive(el.m_volid, cache);
        el.m_cache = cache.toString();
      }
      Vector aVector = makeArchiveVector();
      m_shouldBe = new Vector();
      boolean parseOk = d.calcShouldBe(m_create, m_access, m_gData,  
          aVector,
          m_shouldBe,  err);
      if (!parseOk){
        m_parent.m_parent.m_compLog.logMessage
          (3007, "An error occured in the expression parser (%1).  Migration processing for content class %2 cannot continue.", 
              err.toString(), m_cclass);
        err.append(m_parent.m_parent.m_compLog.getMessage
            (3007, "An error occured in the expression parser (%1).  Migration processing for content class %2 cannot continue.", 
                err.toString(), m_cclass));
        // One bad expression stops processing for the whole content class, not just this element.
        m_parent.setAbortImmediate("Invalid Expression in Content Class");
        return false;
      }
    }
    findNextStep(d);
    return true;
  }
  
  /**
   * Moves come before deletes, so a copy is only removed once every wanted domain already holds
   * one.
   */
  private void findNextStep(asysAgentMigDefs d){
    String newTarget = findMovetoArchive();
    if (newTarget.length() > 0){
      //add move check
      m_try = 1;
      Vector aVector = makeArchiveVector();
      String src = d.getDomainSource(newTarget, aVector, m_try);
      setSrcInfo(src);
      m_parent.addReadyProc(1, newTarget, src, this); 
    } else{
      String delTarget = findDeleteArchive();
      if (delTarget.length() > 0){
        setDelInfo(delTarget);
        m_parent.addReadyProc(2, delTarget, "", this);
      } else {
        Vector aVector = makeArchiveVector();
        int newHint = d.calcCheckHint(m_create, m_access, m_gData, aVector);
        if (newHint != this.m_checkHint){
          m_checkHint = newHint;
          //add checkhint check
          m_parent.addReadyProc(3, "", "", this);
        }
      }
    }
  }

  public void groupDone(asysAgentMigDefs d, int err, int action, String target, String src){
    if (action == 1){
      // the move worked
      if (err == 0) {
        findNextStep(d);
      }
      else{
        if (err == -1){
          //the move failed  - try again
          m_try ++;
          Vector aVector = makeArchiveVector();

          // Retries are capped by the number of locations, since only their domains can serve as
          // sources: with 2 locations, tries 1 and 2 run, then nothing more is queued.
          if (m_try <= aVector.size()){
            src = d.getDomainSource(target, aVector, m_try);
            setSrcInfo(src);
            m_parent.addReadyProc(1, target, src, this); 
          }
        }
        else{
          // -2 re-evaluates the next step; other errors, and failed deletes, queue nothing.
          if (err == -2)
            findNextStep(d);
        }
      }
    } else {
      if (action == 2){
        // the delete worked
        if (err == 0) {
          // Only the first location on the deleted volume is removed.
          for (int i = 0; i < m_locs.size(); i++){
            eLoc el = (eLoc) m_locs.elementAt(i);
            if (el.m_volid.equals(m_delVol)){
              m_locs.removeElementAt(i);
              break;
            }
          }
          findNextStep(d);
          return;
        }
      }
    }
  }
  
  private Vector makeArchiveVector(){
    Vector ret = new Vector();
    for (int i = 0; i < m_locs.size(); i ++){
      eLoc el = (eLoc) m_locs.elementAt(i);
      ret.addElement(el.m_archive);
    }
    return ret;
    
  }
  
  private String findMovetoArchive(){
    for (int i = 0; i < m_shouldBe.size(); i++){
      String target = (String) m_shouldBe.elementAt(i);
      boolean found = false;
      for (int j = 0; j < m_locs.size(); j++){
        eLoc el = (eLoc) m_locs.elementAt(j);
        if (el.m_archive.equals(target)){
          found = true;
          break;
        }
      }
      if (!found)
        return target;
    }
    return "";
  }
  
  /**
   * Only copies with an empty cache that are not wanted are deleted, and only while more than one
   * copy has an empty or expiring cache: copies on D1 and D2, both empty, shouldBe [D1] gives
   * count 2, so D2 is returned; afterwards the count is 1 and nothing more is deleted.
   */
  private String findDeleteArchive(){
    int locs = 0;
    for (int i = 0; i < m_locs.size(); i++){
      eLoc el = (eLoc) m_locs.elementAt(i);
      if (el.m_cache.indexOf("##EXPIRE##") >= 0)
        locs++;
      if (el.m_cache.equals(""))
        locs++;
    }
    
    for (int i = 0; i < m_locs.size(); i++){
      eLoc el = (eLoc) m_locs.elementAt(i);
      boolean found = false;
      for (int j = 0; j < m_shouldBe.size(); j++){
        String target = (String) m_shouldBe.elementAt(j);
        if (target.equals(el.m_archive)){
          found = true;
          break;
        }
      }
      if (!found){
        if (el.m_cache.equals("") && locs > 1)
          return el.m_archive;
      }
    }
    return "";
  }

  /**
   * Takes the first location in that domain.
   */
  private void setDelInfo(String archive){
    for (int i = 0; i < m_locs.size(); i ++){
      eLoc el = (eLoc) m_locs.elementAt(i);
      if (el.m_archive.equals(archive)){
        m_delVol = el.m_volid; 
        m_delKey  = el.m_filekey; 
        break;
      }
    }
  }
  
  /**
   * When no location is in that domain, m_srcKey keeps its previous value.
   */
  private  void setSrcInfo(String archive){
    for (int i = 0; i < m_locs.size(); i ++){
      eLoc el = (eLoc) m_locs.elementAt(i);
      if (el.m_archive.equals(archive)){
        m_srcKey  = el.m_filekey; 
        break;
      }
    }
  }
}
