/*
 * Serves the file-system search extension's admin sub-commands. handleTrans sends the
 * auto-add-index-fields command to handleAddFSIndexFields and passes every other sub-command to
 * the base class. handleAddFSIndexFields adds the four fixed filesystem fields to an index and
 * then commits or rolls back the main pool as one unit. The two overrides answer attribute-name
 * queries with fixed name/value records for an index and for a gateway.
 */
package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.data.asysAgentDbEngine;
import com.melrelix.agents.data.searchext.extCmdAdm;
import com.melrelix.agents.data.searchext.extDefs;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

/**
 * Sub-command handler class for File System searching.
 * 
 */
public class fsCmdAdm extends extCmdAdm
 {

 public fsCmdAdm(extDefs aDef, String doPool, String mainPool, boolean isUnicode, int dbType, asysAgentDbEngine main)
  {
  super.setInfo(aDef, doPool, mainPool, isUnicode, dbType, main);  
  }
   
 
 public void handleTrans(asysTransState ts, asysParmHashtable p, Object mcon, Object con)
  {
  switch (p.m_subCmd)
   {
   case asysCmnd.EXT_ADM_AUTOADDINDEXFIELDS:
    handleAddFSIndexFields(ts,p,mcon,con);
    break;
    
   default:
    // Only ts and p reach the base handler, so the two connection objects are not forwarded to
    // other sub-commands.
    super.handleTrans(ts,p);
   }
  }
  

  private void handleAddFSIndexFields(asysTransState ts, asysParmHashtable p, Object mcon, Object con)
   {
   int ret;
   StringBuffer err = new StringBuffer();
   String id = p.getValue("indexid");
   
   // The fields are added in a fixed order (Name, LastModified, FileSize, ElementType), and each
   // call runs only while ret is still 0. A failure at, say, FileSize skips ElementType and leaves
   // ret non-zero with the message in err.
   ret = m_defs.addField(mcon,con,id,"Name","Name",0,"filesystem",255,0,"","",err);
   if (ret == 0)
    {
    ret = m_defs.addField(mcon,con,id,"LastModified","Last Modified Date",0,"filesystem",16,1,"","",err);
    if (ret == 0)
     {
    ret = m_defs.addField(mcon,con,id,"FileSize","File Size",0,"filesystem",16,1,"","",err);
    if (ret == 0)
     {
    ret = m_defs.addField(mcon,con,id,"ElementType","Element Type",0,"filesystem",16,1,"","",err);
     }
     }
    }
  // The pool outcome covers all four adds together, so one failed add rolls back the fields
  // already added in this call.
  if (ret == 0)
   {
   ts.setPoolCommit(m_mainPool);
   }
  else
   {
   ts.setPoolRollback(m_mainPool);
   // Result code 3 marks the failure, and err carries the text that addField wrote.
   ts.m_resRcode = 3;
   ts.m_resDefMsg = err.toString();
   }
  }
  
   
  @Override
  protected void handleGetExtIndexAttrNames(asysTransState ts, asysParmHashtable p)
   {
   int ret;
   StringBuffer err = new StringBuffer();
   asysParmResult res = new asysParmResult();
   asysParmVector v;
   
   ret = 0;
   
   // Make result records
   v = new asysParmVector(); v.setValues("APITIMEOUT","60");
   res.add(v);
   v = new asysParmVector(); v.setValues("AUTHORITY","1");
   res.add(v);
   v = new asysParmVector(); v.setValues("CASESENSITIVE","1");
   res.add(v);
   v = new asysParmVector(); v.setValues("MAXRECORD","0");
   res.add(v);
   v = new asysParmVector(); v.setValues("OVERWRITE","1");
   res.add(v);
   v = new asysParmVector(); v.setValues("SEARCHDEPTH","1");
   res.add(v);
   
   v = new asysParmVector();
   
   // ret is set to 0 above and never changed, so the records are always attached to ts.
   super.setExtResults(ret, null, ts, err, "");
   if (ret == 0)
    ts.m_resData = res;
   }
  
     
  @Override
  protected void handleGetExtGatewayAttrNames(asysTransState ts, asysParmHashtable p)
   {
   int ret;
   StringBuffer err = new StringBuffer();
   asysParmResult res = new asysParmResult();
   asysParmVector v;
   
   ret = 0;
   
   // Make result records
   v = new asysParmVector(); v.setValues("APITIMEOUT","60");
   res.add(v);
   v = new asysParmVector(); v.setValues("AUTHORITY","1");
   res.add(v);
   v = new asysParmVector(); v.setValues("CASESENSITIVE","1");
   res.add(v);
   // Unlike the index list, the gateway list also names the element classes for folders and files,
   // plus the search module class to load.
   v = new asysParmVector(); v.setValues("ECLASSCOLL", "Folder");
   res.add(v);
   v = new asysParmVector(); v.setValues("ECLASSFILE", "File");
   res.add(v);
   v = new asysParmVector(); v.setValues("FSMODULE", "com.melrelix.agents.data.filesystem.fsSearch");
   res.add(v);
   v = new asysParmVector(); v.setValues("OVERWRITE","1");
   res.add(v);
   v = new asysParmVector(); v.setValues("MAXRECORD","0");
   res.add(v);
   v = new asysParmVector(); v.setValues("SEARCHDEPTH","1");
   res.add(v);
   super.setExtResults(ret, null, ts, err, "");
   if (ret == 0)
    ts.m_resData = res;
   }

   
 }
