/*
 * Serves element commands for a file-system connector by mapping connector element ids to paths
 * under a per-index workspace folder and back. Incoming ids go through getHREF, which takes the
 * index id after the last colon and joins the rest onto the folder from getWorkSpace. Outgoing ids
 * are built the other way: the workspace prefix is cut from the path, ":" and the index id are
 * appended, and extUtil.makeExistingId adds the gateway id and class. Each handler reads its
 * parameters from the transaction's hashtable, puts results in m_resData or m_resParm of the same
 * asysTransState, appends detail to err and returns 0 or an extConstant code. The delete, insert
 * and add handlers first check the index's AUTHORITY setting, and the paths they write are limited
 * to the workspace by isWithinWorkSpace.
 */
package com.melrelix.agents.data.filesystem;

import com.melrelix.agents.asysListMngr;
import com.melrelix.agents.data.searchext.extConstant;
import com.melrelix.agents.data.searchext.extUtil;
import com.melrelix.apis.asys.asysUsrEClass;
import com.melrelix.apis.asys.asysUsrEClassColl;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysConnectData;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Vector;

/**
 * This class is responsible performig the commands
 * postElement, deleteElement, getElementInfo, listContents,
 * and addElement.
 */
public class fsCmdElement {

    /**
     * Id helper: getIndexId gives the index id used for workspace and attribute lookups, and
     * splitExternalId returns a Vector whose element 1 getHREF reads as "path:indexId". Both are
     * given the parent's gateway id.
     */
    protected extUtil m_extUtil;

    /**
     * Owning search object. It supplies the gateway id, the file and collection class names,
     * per-index settings in m_defs, the date formatter, the default workspace, timeout and
     * overwrite values, and the temp folder, which handleAddElement also sets.
     */
    protected fsSearch m_parent;

    public fsCmdElement(fsSearch parent, extUtil eutil) {
        
        // Both references are stored without a null check, and the handlers below dereference
        // them.
        m_parent = parent;
        m_extUtil = eutil;
        
    }

    /**
     * Builds the result vector for getAttributes call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  f                   The file object.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int buildAttrResult(asysTransState ts, File f, StringBuffer err) {
        
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        int rc = 0;
        
        asysParmResult res = new asysParmResult();
        res.getColumnList().setValues("ELEMENTID","ATTR","ATTRVAL");
        res.getColumnClass().setValues("","","");
        asysParmHashtable pRet = new asysParmHashtable();
        // The result parameters go onto ts before any rows exist, and totalrecs is filled in at
        // the end. listid stays empty because attribute rows are returned inline, not spooled.
        pRet.setValue("rowsize", "176");
        pRet.setValue("listid", "");
        ts.m_resParm = pRet;
        int totalRecs = 0;

        // Retrieve the element id.
        String elementId = p.getValue("eid");
        // Falls back to "elementid" when "eid" is null or only whitespace, so a value such as " "
        // also triggers the fallback.
        if (elementId == null || elementId.trim().length() <= 0)
            elementId = p.getValue("elementid");
            
        String szIndexId = m_extUtil.getIndexId(elementId, m_parent.m_szGatewayId);
        
        String eclass;
        int nElementType;
        // Anything that is not a regular file is reported with the collection class. The caller
        // has already checked that the path exists.
        if (f.isFile()) {
            nElementType = 0;
            eclass = m_parent.m_szEClassFile;
        } else {
            nElementType = 1;
            eclass = m_parent.m_szEClassColl;
        }

        // For example, workspace "/data/ws", path "/data/ws/docs/a.txt" and index "IDX1" give
        // "/docs/a.txt:IDX1". The leading separator stays, and getHREF strips it when decoding. A
        // path outside the workspace keeps its full absolute form.
        String internalId = f.getAbsolutePath();
        String szLoc = getWorkSpace(szIndexId);
        if (internalId.startsWith(szLoc))
            internalId = internalId.substring(szLoc.length());
        internalId += ":"+szIndexId;

        // Every attribute row repeats this id. handleGetAttr reads positions 2, 3 and 4 of each
        // row (id, attribute name, value), which sit behind two empty leading values.
        String eid = extUtil.makeExistingId(m_parent.m_szGatewayId, internalId, eclass);
        totalRecs ++;

        asysParmVector row = new asysParmVector();
        // ElementType holds the class name here, whereas handleGetElementInfo reports "0" or "1"
        // under the same key.
        row.setValues("","",eid,"ElementType", eclass);
        res.add(row);

        totalRecs ++;
        
        row = new asysParmVector();
        row.setValues("","",eid,"Location", f.getAbsolutePath());
        res.add(row);

        row = new asysParmVector();
        row.setValues("","",eid,"ContentLength", Long.toString(f.length()));
        res.add(row);

        row = new asysParmVector();
        // lastModified is in milliseconds since the epoch, which Date takes directly. The parent's
        // formatter decides the text form.
        Date d = new Date(f.lastModified());
        String dateString = m_parent.m_idFormatter.format(d);
        row.setValues("","",eid,"DateLastModified", dateString);
        res.add(row);
        
        pRet.setValue("totalrecs",Integer.toString(totalRecs));
        ts.m_resData = res;
        
        return rc;
    }

    /**
     * Handles getContents() command.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetContents(asysTransState ts, asysListMngr lMngr, StringBuffer err) {
        
        int rc = 0;

        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String elementId = p.getValue("eid");
        // getHREF returns "" for an id without an index part or one that resolves outside the
        // workspace. new File("") does not exist, so such ids end as EXT_ELEM_NOTFOUND.
        String szHref = getHREF(elementId);

        File f = new File(szHref);
        
        if (f.exists())
            rc = buildContentsResult(ts, f, lMngr, err);
        else
            rc = extConstant.EXT_ELEM_NOTFOUND;
        return rc;
    }
    
    /**
     * Builds the contents result for getContents call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  f                   The file object.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int buildContentsResult(asysTransState ts, File f, asysListMngr lMngr, StringBuffer err) {
        
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        int rc = 0;
        // islist "0" returns the rows inline in m_resData. Any other value spools them into a list
        // from lMngr with row size 160 and returns that list's id as listid.
        String islist = p.getValue("islist");

        asysParmResult res = new asysParmResult();
        res.getColumnList().setValues("ELEMENTID","DESCR","USERSCLASS","ECLASSID","SOURCE","ELEMENTTYPE");
        res.getColumnClass().setValues("","","","","","");
        
        asysParmHashtable pRet = new asysParmHashtable();
        pRet.setValue("rowsize", "160");
        asysListSpool spool = null;
        ts.m_resParm = pRet;
        int totalRecs = 0;
        String sclass = "";
        if (islist.equals("0")) {
            pRet.setValue("listid", "");
        } else {
            spool = lMngr.createList(160, "USER_ANY");
            pRet.setValue("listid", spool.m_listId);
            // The spool gets the same column names and classes as res, so rows stored in the list
            // have the same layout as inline rows.
            spool.setColInfo(res.getColumnList(), res.getColumnClass());
        }
        
        String elementId = p.getValue("eid");
        String szIndexId = m_extUtil.getIndexId(elementId, m_parent.m_szGatewayId);

        // Only direct children are listed, not the whole subtree. Their order is whatever
        // listFiles gives, which the JDK does not guarantee.
        File[] flist = f.listFiles();
        for (int j=0; j<flist.length; j++) {

            // Files and folders are counted alike, whether their row goes to the spool or to res.
            totalRecs ++;
            File fr = flist[j];
            
            asysParmVector row = new asysParmVector();
            String eclass;
            int nElementType;
            if (fr.isFile()) {
                eclass = m_parent.m_szEClassFile;
                nElementType = 0;
            } else {
                eclass = m_parent.m_szEClassColl;
                nElementType = 1;
            }
            String internalId = fr.getAbsolutePath();
            String szLoc = getWorkSpace(szIndexId);
            if (internalId.startsWith(szLoc))
                internalId = internalId.substring(szLoc.length());
            // Drops one trailing separator so the last-segment search below cannot produce an
            // empty name.
            if (internalId.charAt(internalId.length()-1) == '/' ||
                    internalId.charAt(internalId.length()-1) == '\\')
                internalId = internalId.substring(0, internalId.length()-1);
            
            // szDesc keeps the workspace-relative path without the index suffix and is cut to its
            // last segment below, so "/docs/a.txt" becomes "a.txt".
            String szDesc = internalId;
            internalId += ":"+szIndexId;

            String eid = extUtil.makeExistingId(m_parent.m_szGatewayId, internalId, eclass);
            
            // The row is built from three setValues calls in this order: id, user class and
            // internal id; then name, user class, class name and "3"; then element type 0 or 1.
            // sclass is empty for every row.
            row.setValues(eid,sclass,internalId);
            
            // The backslash is searched first, and the forward slash only when no backslash
            // exists. A mixed path like "a/b\c" therefore yields "c".
            int nPos = szDesc.lastIndexOf("\\");
            if (nPos < 0) nPos = szDesc.lastIndexOf("/");
            if (nPos >= 0) szDesc = szDesc.substring(nPos+1);
            row.setValues(szDesc,sclass,eclass,"3");
            row.setValues(Integer.toString(nElementType));
            
            if (spool != null) {
                // If addRow fails, the list is marked as ended and closed before returning. The
                // caller gets EXT_SPOOL_ERROR with the spool's last error in err.
                if (!spool.addRow(row)) {
                    rc = extConstant.EXT_SPOOL_ERROR;
                    err.append(spool.m_lastError);
                    spool.setLastRow();
                    lMngr.closeList(spool.m_listId);
                    return rc;
                }
            } else
                res.add(row);
        }

        pRet.setValue("totalrecs", Integer.toString(totalRecs));
        // With a spool, setLastRow marks the list complete after all rows. m_resData still gets
        // res, which carries the column layout but no rows, because the rows went to the spool.
        if (spool != null) {
            ts.m_resData = res;
            spool.setLastRow();
        } else {
            ts.m_resData = res;
        }
        return rc;
    }

    /**
     * Handles the getProperties() command.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetProp(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String elementId = p.getValue("eid");
        String szHref = getHREF(elementId);
        String sclass = "";
        String descr;
        
        // Strips one trailing separator so a folder path such as "/data/ws/docs/" yields "docs" as
        // DESC.
        if (szHref.charAt(szHref.length()-1) == '/' || szHref.charAt(szHref.length()-1) == '\\')
            szHref = szHref.substring(0, szHref.length()-1);
        descr = szHref;
        int pos = szHref.lastIndexOf("\\");
        if (pos < 0) pos = szHref.lastIndexOf("/");
        if (pos >= 0) descr = szHref.substring(pos+1);
        // Results are written into the request's own hashtable, which is then returned as
        // m_resParm. The caller sees the original parameters plus DESC, SCLA and ECLA.
        p.setValue("DESC", descr);
        p.setValue("SCLA", sclass);
        String eclass="";
        // ECLA is the text after the last colon of the element id, so an id ending ":X" gives "X".
        // An id with no colon gives an empty ECLA.
        int nPos = elementId.lastIndexOf(":");
        if (nPos >= 0)
            eclass = elementId.substring(nPos+1);
        p.setValue("ECLA", eclass);
        ts.m_resParm = p;
        
        return rc;
    }

    /**
     * Handles getAttributesEx command.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetAttr(asysTransState ts, asysListMngr lMngr, StringBuffer err) {
        
        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String elementId = p.getValue("eid");

        String szHref = getHREF(elementId);

        File f = new File(szHref);

        if (f.exists())
            rc = buildAttrResult(ts,f,err);
        else
            rc = extConstant.EXT_ELEM_NOTFOUND;
            
        // Each row from buildAttrResult is copied into a fresh result, keeping positions 2 to 4
        // (id, attribute, value) behind two new empty values.
        if (rc == 0) {
            asysParmResult res = (asysParmResult)ts.m_resData;
            asysParmResult res1 = new asysParmResult();
            if (res == null) {
                res = new asysParmResult();
                res.getColumnList().setValues("ELEMENTID","ATTR","ATTRVAL");
                res.getColumnClass().setValues("","","");
                res1 = res;
            }
            
            for (int i = 0; i < res.count(); i++) {
                
                asysParmVector row1 = new asysParmVector();
                asysParmVector row = res.get(i);
                row1.setValues("","",row.get(2));
                row1.setValues(row.get(3),row.get(4));
                res1.add(row1);
            }
            ts.m_resData = res1;
        }

        return rc;
    }

    /**
     * Handles addAttributesEx() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleAddAttr(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        asysParmList pl = new asysParmList();
        ts.m_resData = pl;
        return rc;
    }

    /**
     * Handles deleteAttributesEx() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleDeleteAttr(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        asysParmList pl = new asysParmList();
        ts.m_resData = pl;
        return rc;
    }

    /**
     * Handles the getContentClass() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetCClass(asysTransState ts, asysListMngr lMngr, StringBuffer err) {
        
        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String elementId = p.getValue("eid");
        String szHref = getHREF(elementId);

        // There is no existence check. For a missing path, File.length and lastModified return 0,
        // so fsize is "0" and cdate is the formatted epoch.
        File f = new File(szHref);
        p.setValue("fsize",Long.toString(f.length()));
        Date d = new Date(f.lastModified());
        String dateString = m_parent.m_idFormatter.format(d);
        p.setValue("cdate",dateString);
        // cclass is returned empty; no content class is derived from the file.
        p.setValue("cclass","");
        ts.m_resParm = p;
        
        return rc;
    }
    
    /**
     * Handles getContent command.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetContent(asysTransState ts, StringBuffer err) {
        
        int rc = 0;

        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        // Unlike most handlers here, this one reads the upper-case keys EID and FILE. FILE is
        // passed on as pf's local file name.
        String elementId = p.getValue("EID");
        String file = p.getValue("FILE");
        String szHref = getHREF(elementId);

        String szFileName = "";
        // The result data type is set before the file is opened, so it stays 3 even when the open
        // fails and rc is EXT_FILE_NOTFOUND.
        ts.m_resDatType = 3;
        asysParmFile pf = new asysParmFile();
        
        try {          
            
            File f1 = new File(szHref);
            // The open stream is not closed in this method; it is handed to pf through setStream
            // for the consumer of m_resData.
            FileInputStream fis = new FileInputStream(f1);

            pf.m_srcFile = f1.getAbsolutePath();
            szFileName = f1.getAbsolutePath(); 
            pf.setStream(fis);
            // m_size is an int cast of the length, so it holds exact sizes only up to
            // Integer.MAX_VALUE bytes.
            pf.m_size = (int)f1.length();
            pf.m_localFile = file;

            ts.m_resData = pf;
        }
        catch (FileNotFoundException fnfe) {
            err.append(szFileName);
            rc = extConstant.EXT_FILE_NOTFOUND;
        }
        return rc;
    }

    /**
     * Handles getEClasses command.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetEClasses(asysTransState ts, StringBuffer err) {
        
        int rc = 0;

        asysParmResult res = new asysParmResult();
        res.getColumnList().setValues("CLASSID","DESCR","ICONTAIN","ECONTAIN","DCONTAIN","USERSCLASS");
        res.getColumnClass().setValues("","","","","","");

        // Two fixed classes are returned, the parent's file class and its collection class, each
        // using its own name as its description. The rows differ only in the middle flag: "0" for
        // the file class, "1" for the collection class.
        asysParmVector row = new asysParmVector();
        row.setValues("","", m_parent.m_szEClassFile, m_parent.m_szEClassFile, "0", "0", "0", "");
        res.add(row);
        
        row = new asysParmVector();
        row.setValues("","", m_parent.m_szEClassColl, m_parent.m_szEClassColl, "0", "1", "0", "");
        res.add(row);
        ts.m_resData = res;
        
        return rc;
    }

    /**
     * Handles getEClassesAttr command.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetEClassesAttr(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String eclassid = p.getValue("eclassid");
        
        asysParmResult res = new asysParmResult();
        res.getColumnList().setValues("ATTR","VALUE");

        asysParmVector row = new asysParmVector();
        // Each row starts with two empty values before the ATTR and VALUE pair.
        row.setValues("","");
        // eclassid is compared case-sensitively. Any other class id gets an empty icon pair, and
        // the DefaultMime row is added in every case.
        if (eclassid.equals(m_parent.m_szEClassColl))
            row.setValues("icon", "efolder.gif");
        else if (eclassid.equals(m_parent.m_szEClassFile))
            row.setValues("icon", "$BYEXT$");
        else
            row.setValues("","");
        res.add(row);
            
        row = new asysParmVector();
        row.setValues("","");
        row.setValues("DefaultMime", "$BYEXT$");
        res.add(row);
        ts.m_resData = res;
        
        return rc;
    }

    /**
     * Handles the removeElement() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleRemoveElement(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        return rc;        
    }

    /**
     * Deletes the element if it exists.
     * 
     * @param  path                The filepath for the file to be deleted.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    private int deleteElement(String path, StringBuffer err) {
        
        int rc = 0;
        
        try {
            
            File f = new File(path);

            // Files are deleted directly. Anything else is treated as a folder: it is emptied
            // recursively and then deleted, because File.delete does not remove a non-empty
            // directory.
            if (f.isFile()) f.delete();
            else {
                
                File[] flist = f.listFiles();
                for (int i=0; i<flist.length; i++) {
                    
                    // Each child call appends its own error text to err, so a failing subtree can
                    // leave several messages.
                    rc = deleteElement(flist[i].getAbsolutePath(),err);
                }
                f.delete();
            }
        }
        catch (Exception e) {

            // Any exception in this call, including the NullPointerException from a null listing
            // of an unreadable folder, becomes EXT_DELETEELEMENT_FAILED with its message.
            err.append(e.getMessage());
            rc = extConstant.EXT_DELETEELEMENT_FAILED;            
        }
        return rc;        
    }

    /**
     * Handles the deleteElement() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleDeleteElement(asysTransState ts, StringBuffer err) {

        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String elementId = p.getValue("EID");
        String szIndexId = m_extUtil.getIndexId(elementId, m_parent.m_szGatewayId);

        // AUTHORITY comes from the index's attributes and defaults to the parent's setting. Only
        // the exact value "0" refuses, so "no" or "false" still allow the delete.
        String szAuthority = m_parent.m_szAuthority;
        if (szIndexId != null)
            szAuthority = m_parent.m_defs.getExtIndexAttr(szIndexId, "AUTHORITY", szAuthority);
        if (szAuthority.equals("0")){
            err.append(szIndexId);
            rc = extConstant.EXT_NO_AUTHORITY;
            return rc;
        }

        // The path comes from getHREF, which keeps it inside the workspace of the index named in
        // the id itself.
        String szHref = getHREF(elementId);
        rc = deleteElement(szHref, err);
        return rc;        
    }

    /**
     * Handles updateElementDescr() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleUpdateElementDescr(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        return rc;        
    }
    
    /**
     * Copies an element into the container; helper method for handleInsertElement.
     */
    protected int handleInsert(asysTransState ts, asysConnectData con, String elementId, String containerId, StringBuffer err) {
        
        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        Vector vElementId = m_extUtil.splitExternalId(elementId, m_parent.m_szGatewayId);
        m_extUtil.splitExternalId(containerId, m_parent.m_szGatewayId);

        String szIndexId = m_extUtil.getIndexId(containerId, m_parent.m_szGatewayId);

        // APITIMEOUT from the container's index overrides the parent's timeout. A value that does
        // not parse, such as "30s", falls back to m_nApiTimeout before being applied to con.
        String szApiTimeOut = Integer.toString(m_parent.m_nApiTimeout);
        if (szIndexId != null)
            szApiTimeOut = m_parent.m_defs.getExtIndexAttr(szIndexId, "APITIMEOUT", szApiTimeOut);
        int nApiTimeout=0;
        try { nApiTimeout = Integer.parseInt(szApiTimeOut); }
        catch (Exception e) { nApiTimeout = m_parent.m_nApiTimeout; }
        con.setTimeout(nApiTimeout);

        // The class list is fetched for the first part of the split source id and then searched
        // for this element's class. The class decides between the folder and file branches below,
        // so without one the copy stops with EXT_NO_ECLASSFOUND.
        asysUsrEClassColl eccoll = new asysUsrEClassColl(con, false);
        eccoll.retrieve((String)vElementId.get(0));
        asysUsrEClass ec = eccoll.findEClassForElement(elementId);
        if (ec == null) {
            rc = extConstant.EXT_NO_ECLASSFOUND;
        }
        else {
            
            // Get the path of the target container.
            String szContainerHref = getHREF(containerId);
            getHREF(elementId);

            // Get the properties of source element.
            asysUsrElement ue = new asysUsrElement(con);
            ue.m_elementId = elementId;
            // Only the description is used from the source properties. Its last path segment
            // becomes the new name under the container.
            ue.retrieveProps(elementId, true, false);

            String szFolder = ue.m_descr;
            
            // Extract the folder name from the description.
            if (szFolder.charAt(szFolder.length()-1) == '/' || szFolder.charAt(szFolder.length()-1) == '\\')
                szFolder = szFolder.substring(0, szFolder.length()-1);

            // For example, a description "/docs/reports/" loses its trailing separator and then
            // becomes "reports".
            int nPos2 = szFolder.lastIndexOf("\\");
            if (nPos2 < 0) nPos2 = szFolder.lastIndexOf("/");
            if (nPos2 >= 0) szFolder = szFolder.substring(nPos2+1);
            
            String szHref;
            // Container "/data/ws/in" and name "a.txt" are joined with the parent's separator. A
            // container that already ends in a separator is joined directly.
            if (szContainerHref.charAt(szContainerHref.length()-1) != '/' &&
                    szContainerHref.charAt(szContainerHref.length()-1) != '\\')
                szHref = szContainerHref + m_parent.m_szFileSeparator + szFolder;
            else
                szHref = szContainerHref + szFolder;

            // Checked against the workspace of the container's index before anything is created. A
            // target that normalizes outside it is refused with the path in err.
            if (!isWithinWorkSpace(szHref, getWorkSpace(szIndexId))) {
                err.append(szHref);
                return extConstant.EXT_CREATEDIR_FAILED;
            }
                    
            // If any of the three container flags is "1", the element is copied as a folder;
            // otherwise its content is copied as a file.
            if (ec.m_externalContainer.equals("1") || ec.m_internalContainer.equals("1") ||
                    ec.m_dynamicContainer.equals("1")) {
                
                // It is a container, create the folder and insert its children.
                String szVRA = getWorkSpace(szIndexId);
                String internalId = szHref;
                if (internalId.startsWith(szVRA))
                    internalId = szHref.substring(szVRA.length());
                internalId += ":"+szIndexId;
                
                try {
                    
                  File f = new File(szHref);
                  // mkdirs also creates missing parents, and it returns false rather than throwing
                  // when it cannot create them.
                  if (!f.exists())
                      f.mkdirs();

                  // The new folder's id is built with the collection class and becomes the
                  // container id for each child, so the tree is recreated level by level.
                  String szElementId = extUtil.makeExistingId(m_parent.m_szGatewayId, internalId,
                          m_parent.m_szEClassColl);
                  
                  p.setValue("elementid", szElementId);
                  
                  // m_resData is set to null; an insert reports its outcome through elementid in
                  // m_resParm.
                  ts.m_resData = null;
                  // getContainerElements fills ue.m_content. A non-zero rc becomes
                  // EXT_GETCONTENTS_FAIL with the element's last error, and no child is copied.
                  rc = ue.getContainerElements();
                  if (rc != 0) {
                      rc = extConstant.EXT_GETCONTENTS_FAIL;
                      err.append(ue.getLastError());
                  } else {
                      ts.m_resParm = p;
                      for (int i=0; i<ue.m_content.getCollCount(); i++) { 
                          asysUsrElement uechild = (asysUsrElement)ue.m_content.getCollObject(i);
                          // Each child is copied through this same method, with the new folder's
                          // id as its container and the same connection and timeout.
                          rc = handleInsert(ts, con, uechild.m_elementId, szElementId, err);
                      }
                  }
                } catch (Exception ee) {
                    err.append(szHref+":"+ee.getMessage());
                    rc = extConstant.EXT_CREATEDIR_FAILED;
                }
            } else {

                // It is a file, try to get the content.
                try {

                    // OVERWRITE from the index overrides the parent's flag. After lower-casing,
                    // only "0", "n" or "no" forbid overwriting, so "No" forbids it while "false"
                    // or an empty value permit it.
                    String szOverWrite = "1";
                    if (!m_parent.m_blnOverwrite)
                        szOverWrite = "0";
                    szOverWrite = m_parent.m_defs.getExtIndexAttr(szIndexId, "OVERWRITE", szOverWrite);
                    szOverWrite = szOverWrite.toLowerCase();
                    if (!szOverWrite.equals("0") && !szOverWrite.equals("n") && !szOverWrite.equals("no"))
                        szOverWrite = "1";
                    else szOverWrite = "0";
                
                    if (szOverWrite.equals("0")) {
                        
                        // With overwriting off, an existing target ends the copy with
                        // EXT_FILEOVERWRITE_FORBIDDEN and the path in err, before any content is
                        // fetched.
                        File f = new File(szHref);
                        if (f.exists()) {
                            err.append(szHref);
                            return extConstant.EXT_FILEOVERWRITE_FORBIDDEN;
                        }
                    }

                    // The element is given szHref as the target for its content. On failure, the
                    // element's last error goes to err and rc becomes EXT_DOWNLOADFILE_FAIL.
                    rc = ue.getContent(szHref);
                    if (rc != 0){
                        err.append(ue.getLastError());
                        rc = extConstant.EXT_DOWNLOADFILE_FAIL;
                    }
                    else {
                        
                        // On success, the new file's id is built the same way as in
                        // buildAttrResult, using the file class, and is returned as elementid in
                        // m_resParm.
                        String szVRA = getWorkSpace(szIndexId);
                        String internalId = szHref;
                        if (internalId.startsWith(szVRA))
                            internalId = szHref.substring(szVRA.length());
                        internalId += ":"+szIndexId;

                        String szElementId = extUtil.makeExistingId(m_parent.m_szGatewayId, internalId,
                                m_parent.m_szEClassFile);

                        p.setValue("elementid", szElementId);
                        ts.m_resParm = p;
                        ts.m_resData = null;
                    }
                }
                catch (Exception ex) { err.append(ex.getMessage()); rc = extConstant.EXT_READFILE_FAIL; }
            }
        }

        return rc;
    }

    /**
     * Handles the insertElement() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleInsertElement(asysTransState ts, StringBuffer err) {
        
        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        String elementId = p.getValue("eid");
        String containerId = p.getValue("econid");
        
        // If the source directory itself is being dropped then thats not possible.
        if (elementId.equals(containerId)) return rc;

        // Authority is read from the target container's index, because the copy is written there.
        String szIndexId = m_extUtil.getIndexId(containerId, m_parent.m_szGatewayId);

        String szAuthority = m_parent.m_szAuthority;
        if ( szIndexId != null)
            szAuthority = m_parent.m_defs.getExtIndexAttr(szIndexId, "AUTHORITY", szAuthority);
        if (szAuthority.equals("0")){
            err.append(szIndexId);
            rc = extConstant.EXT_NO_AUTHORITY;
            return rc;
        }

        // The target machine "host:port" is split at the first colon. Without a colon, localhost
        // and port 2102 are used. A non-numeric port makes parseInt throw NumberFormatException.
        String szServer = "localhost";
        int nPort = 2102;
        
        // Connect to the target server.
        int nPos = ts.m_trans.m_targetMach.indexOf(":");
        if (nPos >= 0) {
            szServer = ts.m_trans.m_targetMach.substring(0, nPos);
            nPort = Integer.parseInt(ts.m_trans.m_targetMach.substring(nPos+1));
        }

        // The connection is opened for connector type "FILESYSTEM" with the transaction's user and
        // password. handleInsert uses this one connection for the whole tree.
        asysConnectData con = new asysConnectData(szServer, nPort, "FILESYSTEM",
                ts.m_trans.m_user, ts.m_trans.m_pswd);
        if (con == null) return extConstant.EXT_NO_DATACONN;

        rc = handleInsert(ts, con, elementId, containerId, err);
		return rc;
    }

    /**
     * Handles the addElement() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleAddElement(asysTransState ts, StringBuffer err) {

        int rc = 0;
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

        // The container id comes from "econid", and authority is checked on its index as in the
        // other write handlers.
        String containerId = p.getValue("econid");

        String szIndexId = m_extUtil.getIndexId(containerId, m_parent.m_szGatewayId);

        String szAuthority = m_parent.m_szAuthority;
        if ( szIndexId != null)
            szAuthority = m_parent.m_defs.getExtIndexAttr(szIndexId, "AUTHORITY", szAuthority);
        if (szAuthority.equals("0")){
            err.append(szIndexId);
            rc = extConstant.EXT_NO_AUTHORITY;
            return rc;
        }

        String szHref = getHREF(containerId);
        
        String szDesc = p.getValue("DESC");
        p.getValue("SCLA");
        String eclass = p.getValue("ECLA");
        
        p.getValue("CCLA");
        String szFile = p.getValue("FILE");
        String szOrigFile = p.getValue("ORIGINALFILE");
        // A missing ORIGINALFILE is treated as empty.
        if (szOrigFile == null)
            szOrigFile = "";
        String szFileSize = p.getValue("FSIZE");
        
        String szFolder = szDesc;
        // Extract the folder name from the description.
        if (szFolder.charAt(szFolder.length()-1) == '/' || szFolder.charAt(szFolder.length()-1) == '\\')
            szFolder = szFolder.substring(0, szFolder.length()-1);

        int nPos2 = szFolder.lastIndexOf("\\");
        if (nPos2 < 0) nPos2 = szFolder.lastIndexOf("/");
        if (nPos2 >= 0) szFolder = szFolder.substring(nPos2+1);

        // The join follows the same rule as in handleInsert: a separator is added only when the
        // container path does not already end in one.
        if (szHref.charAt(szHref.length()-1) != '/' &&
                szHref.charAt(szHref.length()-1) != '\\')
            szHref = szHref + m_parent.m_szFileSeparator + szFolder;
        else
            szHref = szHref + szFolder;

        // The target must lie inside the container's workspace before any file or folder is
        // written.
        if (!isWithinWorkSpace(szHref, getWorkSpace(szIndexId))) {
            err.append(szHref);
            return extConstant.EXT_CREATEDIR_FAILED;
        }

        int nElementType = 1;
        int pos = 0;
        int flen = 0;
        // A non-blank FILE makes the new element a file copied from that path. Otherwise a folder
        // is created.
        if (szFile != null && szFile.trim().length() > 0) {
            
            nElementType = 0;
            String srcMach;
            String destMach;

            // Machine names are compared without their ports, so "hostA:2102" and "hostA" count as
            // the same machine.
            pos = ts.m_trans.m_srcMach.indexOf(":");
            if (pos >= 0)
                srcMach = ts.m_trans.m_srcMach.substring(0, pos);
            else
                srcMach = ts.m_trans.m_srcMach;

            pos = ts.m_trans.m_targetMach.indexOf(":");
            if (pos >= 0)
                destMach = ts.m_trans.m_targetMach.substring(0, pos);
            else
                destMach = ts.m_trans.m_targetMach;

            try {
                // "LocalHost" in any letter case is replaced by the local host name so it compares
                // equal with a real name for the same machine. If the lookup fails, both names
                // stay as given.
                if (srcMach.equalsIgnoreCase("LocalHost")) srcMach = InetAddress.getLocalHost().getHostName();
                if (destMach.equalsIgnoreCase("LocalHost")) destMach = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {}
            
            // The file is read in place only inside the workspace or the folder requested files
            // land in (the temp folder); else it is requested first, as one on another machine is.
            boolean inFolder = isWithinWorkSpace(szFile, getWorkSpace(szIndexId))
                    || isWithinWorkSpace(szFile, m_parent.m_szTempDir);
            // When the machines differ or the file is outside both folders, and FILEREQUIRED is
            // empty, the call ends with rc 0 and an asysParmFile in m_resData. That object names
            // the source and a new temp file as its local target. FILE now points at that temp
            // file and FILEREQUIRED is "1", so a second call with these parameters goes to the
            // copy below.
            if ((!srcMach.equalsIgnoreCase(destMach) || !inFolder) && p.getValue("FILEREQUIRED").equals("")) {
                asysParmFile f = new asysParmFile();
                f.m_srcFile = szFile;
                try {
                    // createTempFile makes an empty file in the JVM's temp folder. Its parent
                    // becomes m_szTempDir, which the inFolder test accepts on the next call.
                    File f1 = File.createTempFile("webdav", ".tmp");
                    m_parent.m_szTempDir = f1.getParent();
                    f.m_localFile = f1.getAbsolutePath();
                    f1 = null;
                    // FSIZE must parse as a long. If it does not, or the temp file cannot be made,
                    // the exception is swallowed and the fields stay as the new asysParmFile left
                    // them.
                    f.m_size = Long.parseLong(szFileSize);
                } catch (Exception e) {}
                p.setValue("FILE", f.m_localFile);
                p.setValue("FILEREQUIRED", "1");
                ts.m_resData = f;
                ts.m_resParm = ts.m_trans.m_parm;
                return rc;
            }
            
            eclass = m_parent.m_szEClassFile;
            try {
                
                // Same OVERWRITE rule as in handleInsert: only "0", "n" or "no", in any case,
                // forbid replacing an existing file.
                String szOverWrite = "1";
                if (!m_parent.m_blnOverwrite)
                    szOverWrite = "0";
                szOverWrite = m_parent.m_defs.getExtIndexAttr(szIndexId, "OVERWRITE", szOverWrite);
                szOverWrite = szOverWrite.toLowerCase();
                if (!szOverWrite.equals("0") && !szOverWrite.equals("n") && !szOverWrite.equals("no"))
                    szOverWrite = "1";
                else szOverWrite = "0";
                
                if (szOverWrite.equals("0")) {
                    
                    File f = new File(szHref);
                    if (f.exists()) {
                        err.append(szHref);
                        return extConstant.EXT_FILEOVERWRITE_FORBIDDEN;
                    }
                }

                // Reached when FILEREQUIRED is already set. A source outside both the workspace
                // and the temp folder is then refused with EXT_FILE_NOTFOUND.
                if (!inFolder) {
                    err.append(szFile);
                    return extConstant.EXT_FILE_NOTFOUND;
                }
                // The whole file is read into one byte array sized by an int cast of its length
                // and written to szHref. FileOutputStream truncates any existing file there.
                File f = new File(szFile);
                flen = (int)f.length();
                byte[] bBody = new byte[flen];
                FileInputStream fin = new FileInputStream(f);
                fin.read(bBody,0,flen);
                fin.close();
                File f2 = new File(szHref);
                FileOutputStream fos = new FileOutputStream(f2);
                fos.write(bBody,0,flen);
                fos.close();
            } catch (FileNotFoundException ex) { err.append(ex.getMessage()); rc = extConstant.EXT_FILE_NOTFOUND; }
            catch (Exception ex) { err.append(ex.getMessage()); rc = extConstant.EXT_READFILE_FAIL; }
        } else {
            // The folder branch needs no source file. An existing folder is reused, so adding one
            // twice succeeds.
            eclass = m_parent.m_szEClassColl;
            try {
                File f = new File(szHref);
                if (!f.exists())
                    f.mkdirs();
            } catch (Exception ee) {
                err.append(szHref+":"+ee.getMessage());
                rc = extConstant.EXT_CREATEDIR_FAILED;
            }
        }
        // On success, the new id is built with the class chosen above and returned as elementid.
        // FILEREQUIRED is removed so the returned parameters no longer carry the request marker.
        if (rc == 0) {
            String internalId = szHref;
            String szLoc = getWorkSpace(szIndexId);
            if (internalId.startsWith(szLoc))
                internalId = internalId.substring(szLoc.length());
            internalId += ":"+szIndexId;

            String eid = extUtil.makeExistingId(m_parent.m_szGatewayId, internalId, eclass);

            p.setValue("elementid", eid);
            p.m_table.remove("FILEREQUIRED");
            ts.m_resParm = p;
        }
        return rc;
    }

    /**
     * Handles getElementInfo() call.
     * 
     * @param  ts                  The transaction state vector.
     * @param  err                 StringBuffer used to return error string.
     * @return an int return code.
     */
    protected int handleGetElementInfo(asysTransState ts, asysListMngr lMngr, StringBuffer err) {
        
        int rc = 0;
        
        asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
        // This handler reads "elementid", not "eid".
        String elementId = p.getValue("elementid");


        String szHref = getHREF(elementId);
        String szIndexId = m_extUtil.getIndexId(elementId, m_parent.m_szGatewayId);
        asysParmHashtable ht = new asysParmHashtable();

        String eclass;
        File f = new File(szHref);
        // For a missing path, only rc EXT_ELEM_NOTFOUND is returned and m_resData is left
        // untouched.
        if (f.exists()) {
            if (f.isFile()) {
                // ElementType here is "0" for a file and "1" for a folder, not the class name used
                // by buildAttrResult.
                ht.setValue("ElementType", "0");
                eclass = m_parent.m_szEClassFile;
            } else {
                ht.setValue("ElementType", "1");
                eclass = m_parent.m_szEClassColl;
            }
            ht.setValue("ContentLength", Long.toString(f.length()));
            Date d = new Date(f.lastModified());
            String dateString = m_parent.m_idFormatter.format(d);
            ht.setValue("DateLastModified", dateString);

            // The name is the last segment of the href after one trailing separator is dropped, so
            // "/data/ws/docs/" gives "docs".
            String szDesc = szHref;
            if (szDesc.charAt(szDesc.length()-1) == '/' ||
                    szDesc.charAt(szDesc.length()-1) == '\\')
                szDesc = szDesc.substring(0, szDesc.length()-1);

            int nPos2 = szDesc.lastIndexOf("\\");
            if (nPos2 < 0) nPos2 = szDesc.lastIndexOf("/");
            if (nPos2 >= 0) szDesc = szDesc.substring(nPos2+1);
            ht.setValue("Name", szDesc);
            // Location is the href as getHREF built it, not a path resolved through File.
            ht.setValue("Location", szHref);

            String internalId = szHref;
            String szLoc = getWorkSpace(szIndexId);
            if (internalId.startsWith(szLoc))
                internalId = internalId.substring(szLoc.length());
            internalId += ":"+szIndexId;

            // The id is rebuilt from the path, so its class part reflects what is on disk now
            // rather than the class in the request.
            String eid = extUtil.makeExistingId(m_parent.m_szGatewayId, internalId, eclass);

            ht.setValue("elementid", eid);
            ht.setValue("EClassColl", m_parent.m_szEClassColl);
            ht.setValue("EClassFile", m_parent.m_szEClassFile);

            ts.m_resData = ht;
        } else {
            rc = extConstant.EXT_ELEM_NOTFOUND;
        }        
        return rc;
    }

     /**
     * Helper method to convert elementid to href.
     * @param  elementId           The externalized id used in the connector.
     * @return The path.
     */
    protected String getHREF(String elementId) {

        // Element 1 of the split id is read as "relativePath:indexId". The index id is the text
        // after the last colon, so a drive letter such as "C:" earlier in the path does not
        // disturb it.
        Vector v = m_extUtil.splitExternalId(elementId, m_parent.m_szGatewayId);
        String eid = (String)v.elementAt(1);
        String href="";

        int pos = eid.lastIndexOf(":");
        // An id without any colon yields "", which callers treat as a path that does not exist.
        if (pos >=0) {
            String indexId = eid.substring(pos+1);
            eid = eid.substring(0, pos);
            String szLoc = getWorkSpace(indexId);
            // For example, workspace "/data/ws", separator "/" and part "docs/a.txt:IDX1" give
            // "/data/ws/docs/a.txt". A separator is added only to a non-empty workspace that lacks
            // one at the end.
            if (szLoc.length() > 0 && (szLoc.charAt(szLoc.length()-1) != '/' &&
                    szLoc.charAt(szLoc.length()-1) != '\\')) {
                szLoc += m_parent.m_szFileSeparator;
            }

            // The leading separator left by cutting the workspace prefix when ids are built is
            // removed here so it is not doubled.
            if (eid.charAt(0) == '/' || eid.charAt(0) == '\\')
                eid = eid.substring(1);
            href = szLoc + eid;
            // A part like "../x" normalizes outside the workspace and makes the result "", so no
            // file outside it is ever addressed.
            if (!isWithinWorkSpace(href, szLoc))
                href = "";
        }
        return href;
    }        

    /**
     * Checks whether a path lies inside the given workspace folder.
     */
    private boolean isWithinWorkSpace(String path, String workSpace) {
        try {
            // Both paths are made absolute against the working directory and normalized, so "."
            // and ".." are resolved as text, without touching the disk or following links.
            Path base = Paths.get(workSpace).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            // Path.startsWith compares whole name elements, so "/data/ws2" is not inside
            // "/data/ws", while "/data/ws" itself is.
            return target.startsWith(base);
        } catch (RuntimeException e) {
            // An InvalidPathException from a malformed path is a RuntimeException and counts as
            // outside.
            return false;
        }
    }
    
    /**
     * Helper method to return an VRA path name.
     * 
     * @param indexId                The index id.
     * @return the corresponding vra name.
     */
    protected String getWorkSpace(String indexId) {
        
        // WORKSPACE is looked up first as an index field, defaulting to the parent's workspace,
        // and then as an index attribute, which overrides the field.
        String szWorkSpace = m_parent.m_defs.getExtIndexFieldValue(indexId, "WORKSPACE", m_parent.m_WorkSpace);
        szWorkSpace = m_parent.m_defs.getExtIndexAttr(indexId, "WORKSPACE", szWorkSpace);
        
        // Exactly one trailing separator is removed, so "C:\data\" becomes "C:\data" and "/"
        // becomes "". A null or blank value gives "", which makes getHREF build paths relative to
        // the working directory.
        if (szWorkSpace != null && szWorkSpace.trim().length() > 0)
            if (szWorkSpace.charAt(szWorkSpace.length()-1) == '/' || szWorkSpace.charAt(szWorkSpace.length()-1) == '\\')
                szWorkSpace = szWorkSpace.substring(0, szWorkSpace.length()-1);
            else ;
        else szWorkSpace = "";
        
        return szWorkSpace;
    }    
}
