/*
 * Carries out element commands for an external search gateway by turning them into WebDAV requests
 * against a server and reshaping the replies into the result shapes the caller reads. Each handler
 * reads its parameters from the transaction's parameter table and maps an element id to a URL with
 * getHREF. It then sends the request through the parent extSearch and leaves its answer in
 * ts.m_resParm or ts.m_resData, returning 0 or an extConstant code with error text appended to
 * err. A URL becomes an internal id by stripping the index's virtual root and appending
 * ":indexId", and getHREF maps such ids back to URLs. The PROPFIND result builder without a list
 * manager caches the last element it saw in m_currElement, which handleGetCClass and
 * handleGetElementInfo reuse when the same URL is asked for next.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.asysListMngr;
import com.melrelix.apis.asys.asysUsrEClass;
import com.melrelix.apis.asys.asysUsrEClassColl;
import com.melrelix.apis.asys.asysUsrElement;
import com.melrelix.apis.asysConnectData;
import com.melrelix.apis.misc.asysMimeTypes;
import com.melrelix.apis.misc.asysServerMimeTypes;
import com.melrelix.apis.searchext.asysExtWebDav;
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
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One instance serves one extSearch parent, and its handlers are not independent of each other:
 * m_currElement carries state from one command to the next.
 */
public class extCmdElement
{
   /**
    * Supplies id splitting, index id lookup, ISO 8601 date conversion and the text conversion
    * applied to PROPFIND property names and values.
    */
   protected  extUtil    m_extUtil = null;
   /**
    * Sends the HTTP requests and builds their headers, and holds the gateway id, the two element
    * class names, the default roots, the API timeout and the index definitions used throughout.
    */
   protected  extSearch  m_parent  = null;
   /**
    * Last element seen by the three-argument buildPropFindResult, reused as a cache keyed by its
    * szHREF. It is created lazily and overwritten in place, so after a PROPFIND it reflects the
    * final element of that reply.
    */
   protected  listElement m_currElement = null;
   
   
   public extCmdElement( extSearch parent, extUtil eutil )
   {
      m_parent   = parent;
      m_extUtil  = eutil;
   }   
 
   
   /**
    * Fetches le.szHREF with a plain GET and fills le from the reply. On success the first vector
    * of the result list carries the file name at index 0 and the size at index 1; both are copied
    * into le, with null becoming empty text. The content type is read from the parent after the
    * request. A nonzero rc leaves le untouched.
    */
   private int handleGet( asysTransState ts, listElement le, StringBuffer err )
   {
      NVPair[] hdrs = m_parent.buildHeader( null );
                  
      int rc = m_parent.handleRequest( ts, le.szHREF, "GET", hdrs, null, err );
      
      if ( rc == 0 )
      {                  
          asysParmList pl = (asysParmList)ts.m_resData;
          if ( pl != null )
          {               
              Vector v = (Vector)pl.m_items.get( 0 );
              String  szFileName      = (String)v.get(  0 );
              String  szFileSize      = (String)v.get(  1 );
              
              le.szContentType  = m_parent.m_contentType == null ? "" : m_parent.m_contentType;
              le.szFileName     = szFileName             == null ? "" : szFileName;
              le.szContentLength= szFileSize             == null ? "" : szFileSize;
               
              // Removing index 0 twice drops the name and then the size, because the first removal
              // shifts the size from index 1 down to 0; only the remaining entries reach
              // setReturnData.
              v.removeElementAt( 0 );
              v.removeElementAt( 0 );
              
              m_parent.setReturnData( ts );
          }          
      }
      
      return rc;
   }
      
      
   /**
    * Runs a PROPFIND on the URL in the "source" parameter for that resource alone and turns the
    * reply into attribute rows. Callers such as handleGetAttr set "source" before calling. The
    * list manager argument is not used here.
    */
   protected int handlePropFindAttr( asysTransState ts, asysListMngr lMngr, StringBuffer err )
   {
      int rc=0;
      
       asysParmHashtable p     = (asysParmHashtable)ts.m_trans.m_parm;
       String            szHref = p.getValue( "source" );              
                  
       asysParmHashtable pht = new asysParmHashtable();
       // Depth 0 asks WebDAV for the target resource only, not its members, so every row that
       // comes back belongs to one element.
       pht.setValue( "Depth", "0" );
        
       // Requests the same seven DAV properties as handlePropFindXvarm; handleGetAttr and
       // handleGetElementInfo translate these names into gateway attribute names.
       String szBody  = "<?xml version=\"1.0\"?>\r\n";
       szBody += "<A:propfind xmlns:A=\"DAV:\">\r\n";
       szBody += "<A:prop>\r\n";          
          szBody += "<A:resourcetype/>\r\n";
          szBody += "<A:displayname/>\r\n";
          szBody += "<A:creationdate/>\r\n";
          szBody += "<A:getcontenttype/>\r\n";
          szBody += "<A:getlastmodified/>\r\n";
          szBody += "<A:getcontentlength/>\r\n";
          szBody += "<A:owner/>\r\n";                   
       szBody += "</A:prop>\r\n";
       szBody += "</A:propfind>\r\n";
       
       byte[] bBody = null;      
       // UTF-8 is always supported by the Java platform, so the empty catch is not reached in
       // practice.
       try { bBody = szBody.getBytes( "UTF-8" ); }
       catch (Exception e) { ; }
              
       NVPair[] hdrs = m_parent.buildHeader( pht );
       
       rc = m_parent.handleRequest( ts, szHref, "PROPFIND", hdrs, bBody, err );
      
       if (rc == 0 )      
       {            
          rc = buildPropFindResult( ts, err );
       }
       
       return rc;              
   }
 
      
   /**
    * Converts the PROPFIND reply in ts.m_resData into one ELEMENTID/ATTR/ATTRVAL row per property
    * per element and replaces ts.m_resData with that result. Rows hold two blank leading values,
    * then the element id, property name and value, which is why readers of this result use indices
    * 2, 3 and 4. Any exception ends with EXT_PROPFIND_ERROR and its message in err.
    */
   protected int buildPropFindResult( asysTransState ts, StringBuffer err )
   {         
      asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;      
      int rc=0;
      
      try
      {                  
          asysParmResult res = new asysParmResult();
          res.getColumnList().setValues("ELEMENTID","ATTR","ATTRVAL");
          res.getColumnClass().setValues("","","");
          
                 
          
          // pRet is attached to ts before the loop, so the totalrecs value added after the loop is
          // seen through the same object.
          asysParmHashtable pRet = new asysParmHashtable();
          pRet.setValue( "rowsize", "176" );
          pRet.setValue( "listid", "" );
      
          ts.m_resParm = pRet;
          
          int                totalRecs  = 0;
          // A null reply still yields an empty result with totalrecs 0.
          asysParmList  vResult = (asysParmList)ts.m_resData;
          if ( vResult != null )
          {         
              Vector vRes = (Vector)vResult.m_items.get( 0 );              
              
              // The id can arrive as "eid" or, when that is missing or blank, as "elementid".
              String  elementId = p.getValue( "eid" );
              if ( elementId == null || elementId.trim().length() <= 0 )
              {
                  elementId = p.getValue( "elementid" );
              }
              
              String szIndexId = m_extUtil.getIndexId( elementId, m_parent.m_szGatewayId );
              String szVRA   = getVirtualRoot( szIndexId );
              String szEClassFile = m_parent.m_szEClassFile;
              String szEClassColl = m_parent.m_szEClassColl;
              
              String  eclass=null, internalId=null, eid=null, szAttr=null, szAttrValue=null;              
              
              for ( int j=0; j<vRes.size(); j++)
              {
                  extElement elem = (extElement)vRes.get( j );
                  eclass = elem.getEClass();
                  // A blank class marks a file and a non-blank one a collection; the element's own
                  // class text is then replaced by the gateway's configured class name.
                  if ( eclass == null || eclass.trim().length() <=0 )
                  {
                      eclass = szEClassFile;
                  }
                  else
                  {
                      eclass = szEClassColl;
                  }
                  
                  // m_currElement is created once and overwritten for each element, leaving the
                  // last element of this reply cached for handleGetCClass and
                  // handleGetElementInfo.
                  if ( m_currElement == null )
                  {
                      m_currElement = new listElement();
                  }
                  setElement( elem, m_currElement );
                  
                  // The virtual root is matched case-insensitively but cut from the original href,
                  // so case in the rest of the path is kept. Example: root "srv/ws/" and href
                  // "SRV/ws/a/B.txt" give "a/B.txt", and with index id IX the internal id becomes
                  // "a/B.txt:IX". An href outside the root is kept whole.
                  internalId = elem.getHREF().toLowerCase();
                  String szLoc = szVRA.toLowerCase();
                  
                  if ( internalId.startsWith(szLoc) )
                  {
                      internalId = elem.getHREF().substring( szVRA.length() );
                  }
                  else
                  {
                      internalId = elem.getHREF();
                  }
                  
                  internalId = internalId + ":" + szIndexId;
                  // Every property row of this element shares this one gateway element id, built
                  // with the file or collection class chosen above.
                  eid = extUtil.makeExistingId( m_parent.m_szGatewayId, internalId, eclass );
                  
                  Hashtable ht = elem.getProps();
                  // Hashtable enumeration order is unspecified, so an element's property rows come
                  // out in no fixed order.
                  Enumeration e = ht.keys();
                  while ( e.hasMoreElements() )
                  {
                      // totalRecs counts property rows, not elements: two elements with seven
                      // properties each give 14.
                      ++totalRecs;
                      szAttr      = (String)e.nextElement();
                      szAttrValue = (String)ht.get( szAttr );
                                            
                      asysParmVector row = new asysParmVector();
                                            
                      // Only the two date properties are converted to GMT text; the match is by
                      // substring, so a namespace prefix on the name does not stop it.
                      if (  szAttr.indexOf( "getlastmodified" ) >= 0 || szAttr.indexOf( "creationdate" ) >= 0  )
                      {
                          szAttrValue = m_extUtil.ConvISO8601DateToGMT( szAttrValue );
                      }
                      
                      szAttr      = extUtil.convertHeaderToString( szAttr );
                      szAttrValue = extUtil.convertHeaderToString( szAttrValue );
                      row.setValues("", "", eid, szAttr, szAttrValue );
                      res.add( row );
                  }
              }
          }                    
          
          pRet.setValue( "totalrecs", Integer.toString(totalRecs) );
          ts.m_resData = res;     
      }      
      catch (Exception se)
      {                        
          err.append( se.getMessage() );
          rc = extConstant.EXT_PROPFIND_ERROR;
      }
      
      return rc;
   }
   
   
   
   /**
    * Lists an element and its direct members. It maps "eid" to a URL, sends a Depth 1 PROPFIND for
    * the seven DAV properties, and hands the reply to the list-building buildPropFindResult, where
    * the "islist" parameter chooses between inline rows and a spooled list.
    */
   protected int handlePropFindXvarm( asysTransState ts, asysListMngr lMngr, StringBuffer err )
   { 
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String  elementId = p.getValue( "eid" );
      
       String szHref = getHREF( elementId );
           
       String szBody  = "<?xml version=\"1.0\"?>\r\n";
       szBody += "<A:propfind xmlns:A=\"DAV:\">\r\n";
       szBody += "<A:prop>\r\n";          
          szBody += "<A:resourcetype/>\r\n";
          szBody += "<A:displayname/>\r\n";
          szBody += "<A:creationdate/>\r\n";
          szBody += "<A:getcontenttype/>\r\n";
          szBody += "<A:getlastmodified/>\r\n";
          szBody += "<A:getcontentlength/>\r\n";
          szBody += "<A:owner/>\r\n";                   
       szBody += "</A:prop>\r\n";
       szBody += "</A:propfind>\r\n";
       
       byte[] bBody = null;
       try { bBody = szBody.getBytes( "UTF-8" ); }
       catch (Exception e) { ; }
       
        asysParmHashtable pht = new asysParmHashtable();
        // Depth 1 returns the target together with its immediate members, which a folder listing
        // needs.
        pht.setValue( "Depth", "1" );
        
        NVPair[] hdrs = m_parent.buildHeader( pht );
       
        rc = m_parent.handleRequest( ts, szHref, "PROPFIND", hdrs, bBody, err );
      
        if (rc == 0 )      
        {           
             String islist = p.getValue( "islist" );
             rc = buildPropFindResult( ts, islist, lMngr, err );
        }
       
        return rc;
   }
   
   
   /**
    * Turns a PROPFIND reply into one row per element with columns ELEMENTID, DESCR, USERSCLASS,
    * ECLASSID, SOURCE and ELEMENTTYPE. When islist is "0" the rows go into the result in
    * ts.m_resData; otherwise they go into a new list spool from lMngr, whose id is returned as
    * "listid", and ts.m_resData gets the empty result. Unlike the three-argument version it leaves
    * m_currElement alone.
    */
   protected int buildPropFindResult( asysTransState ts, String islist, asysListMngr lMngr, StringBuffer err )
   {         
      asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;      
      int rc = 0;
      
      try
      {                             
          asysParmResult res = new asysParmResult();
          res.getColumnList().setValues("ELEMENTID","DESCR","USERSCLASS","ECLASSID", "SOURCE","ELEMENTTYPE");
          res.getColumnClass().setValues("", "","","","","");
          
          asysParmHashtable pRet = new asysParmHashtable();
          pRet.setValue( "rowsize", "160" );
      
          asysListSpool spool=null;
          
          ts.m_resParm = pRet;
          
          // Here totalRecs counts elements, one per row.
          int totalRecs = 0; 
          String sclass = "";          
          asysParmList  vResult = (asysParmList)ts.m_resData;
          if ( vResult != null )
          {                                      
              // islist is compared with "0" only; any other value selects the spool.
              if ( islist.equals( "0" ) )
              {
                  pRet.setValue( "listid", "" );
              }
              else
              {
                  // The spool gets the same row size, 160, that is reported in rowsize, and the
                  // result's column layout, so readers of the list see the same columns.
                  spool = lMngr.createList( 160, "USER_ANY" );
                  pRet.setValue( "listid", spool.m_listId );
                  
                  spool.setColInfo( res.getColumnList(), res.getColumnClass() );
              }
              
              Vector vRes = (Vector)vResult.m_items.get( 0 );              
              
              String  elementId = p.getValue( "eid" );
              String szIndexId = m_extUtil.getIndexId( elementId, m_parent.m_szGatewayId );
              
              String szVRA   = getVirtualRoot( szIndexId );
              String szEClassFile = m_parent.m_szEClassFile;
              String szEClassColl = m_parent.m_szEClassColl;
              
              
              listElement le=null;              
              for ( int j=0; j<vRes.size(); j++)
              {
                  ++totalRecs;
                  
                  extElement elem = (extElement)vRes.get( j );              
                 
                  asysParmVector row = new asysParmVector();
                  
                  String eclass = elem.getEClass();  
                  // A fresh listElement per row; nElementType 0 marks a file (blank class) and 1 a
                  // collection, and the same number fills the ELEMENTTYPE value.
                  le = new listElement();
                  
                  if ( eclass == null || eclass.trim().length() <=0 )
                  {
                      eclass = szEClassFile;
                      le.nElementType = 0;
                  }
                  else
                  {
                      eclass = szEClassColl;
                      le.nElementType = 1;                      
                  }
                  
                  le.szContentLength = elem.getContentLength() == null ? "0" : elem.getContentLength();
                  le.szContentType   = elem.getContentType()  == null ? ""  : elem.getContentType();
                  le.szDisplayName   = elem.getDisplayName()  == null ? ""  : elem.getDisplayName();
                  le.szHREF          = elem.getHREF()         == null ? ""  : elem.getHREF();                  
                  le.szLastModifiedDate = elem.getLastModifiedDate() == null ? "" : elem.getLastModifiedDate();
                  le.szFileName      = "";
   
                  
                  // Same root stripping as the attribute builder: case-insensitive match, original
                  // case kept for the remainder, ":indexId" appended.
                  String internalId = le.szHREF.toLowerCase();
                  String szLoc = szVRA.toLowerCase();
                  
                  if ( internalId.startsWith(szLoc) )
                  {
                      internalId = le.szHREF.substring( szVRA.length() );
                  }
                  else
                  {
                      internalId = le.szHREF; 
                  }
                  
                  internalId = internalId + ":" + szIndexId;
                  String eid = extUtil.makeExistingId( m_parent.m_szGatewayId, internalId, eclass );                  
                  le.szElementId = eid;
                  
                  // The row is built over three setValues calls: element id, blank user class and
                  // internal id; then display name, blank user class, class name and the fixed
                  // value "3"; then the element type.
                  row.setValues( eid, sclass, internalId );
                  String  szDesc =le.szDisplayName;                                                      
                  row.setValues( szDesc, sclass, eclass, "3" );
                  row.setValues( Integer.toString(le.nElementType) );
                  
                  if ( spool != null )
                  {
                      // On the first failed addRow the spool is marked finished and closed and the
                      // method returns at once, so no totalrecs is set and later rows are not
                      // added.
                      if ( spool.addRow( row ) == false )     
                      {
                          rc = extConstant.EXT_SPOOL_ERROR;
                          err.append( spool.m_lastError );
                          spool.setLastRow();
                  
                          lMngr.closeList( spool.m_listId );
                          
                          return rc;
                      }
                  }
          
                  else
                  {
                      res.add( row );
                  }                                                               
              }
          }        
         
          pRet.setValue( "totalrecs", Integer.toString(totalRecs) );
               
          // Both branches leave the result, empty when spooled, in ts.m_resData; only the spooled
          // case also closes the row sequence with setLastRow.
          if ( spool != null )
          {                 
              ts.m_resData = res;
              spool.setLastRow();
          }
          else
          {
              ts.m_resData = res;
          }
     }        
     catch (Exception se)
     {               
         err.append( se.getMessage() );
         rc = extConstant.EXT_PROPFIND_ERROR;
     }
     
     return rc;
   }
   
   
                   
   /**
    * Sends one PROPPATCH that sets or removes properties on the URL in "source". The operations
    * come from ts.m_trans.m_data, an asysParmList whose vectors hold an operator ("set" or
    * "remove" in any case), a property name and, for set, a value. Without such a list it returns
    * EXT_NO_PROPERTY and sends nothing; on success the reply goes through setReturnData.
    */
   protected int handlePropPatch( asysTransState ts, StringBuffer err )
   { 
       int rc=0;
       
       asysParmHashtable p  = (asysParmHashtable)ts.m_trans.m_parm;
       asysParmList      pl = null;
       // The class name is compared exactly, so a subclass of asysParmList is not accepted.
       if ( ts.m_trans.m_data != null && ts.m_trans.m_data.getClass().getName().equals( "com.melrelix.base.asysParmList" ) )
       {
           pl = (asysParmList)ts.m_trans.m_data;
       }
      
       String szHref      = p.getValue( "source" );
       String szNameSpace = p.getValue( "namespace" );

       if ( pl == null )
       {
           rc=extConstant.EXT_NO_PROPERTY;
       }
       else
       { 
           String szBody  = "<?xml version=\"1.0\"?>\r\n";
           szBody += "<A:propertyupdate xmlns:A=\"DAV:\"";
           // The "namespace" text is inserted verbatim inside the root start tag, so it must carry
           // its own leading space, as in ' xmlns:B="..."', to declare prefixes that property
           // names use.
           if (szNameSpace!=null) szBody += szNameSpace;
           szBody += ">\r\n";
		
           
           String szOperator=null, szAttr=null, szAttrValue=null;
		   for ( int i=0; i < pl.count(); i++ )
		   {
            
               asysParmVector pv = (asysParmVector)pl.get(i);
               
			   szOperator = pv.get(0).toLowerCase();
               szAttr     = pv.get( 1 );

               // A set whose value is null is skipped without error.
               if ( szOperator.equals( "set" ) )
			   {
                   szAttrValue = pv.get( 2 );
                   if ( szAttrValue == null )
                   {
                       continue;
                   }                   
               }
			   else if ( !szOperator.equals( "remove" ) )
			   {
                   // Any other operator ends the whole request with EXT_INV_REQ before anything is
                   // sent, even when earlier entries were valid.
                   rc = extConstant.EXT_INV_REQ;
                   err.append( "PROPPATCH request has invalid property specified. Property=" + szOperator );
				   return rc;
               }
               
               // The whole name is lowercased and a "dav:" prefix becomes "A:", the prefix bound
               // to DAV: on the root element; for example "DAV:DisplayName" becomes
               // "A:displayname".
               String szProp = szAttr.toLowerCase();               
               if ( szProp.startsWith("dav:") ) szProp = "A:" + szProp.substring( 4 );
               
               if ( szOperator.equals( "set" ) )
               {
                   // Only the value is XML-escaped; the name is written into the tags as it
                   // stands.
                   szBody = szBody + "<A:set><A:prop><" + szProp + ">" + extSearchBasic.xmlEscape( szAttrValue ) + "</" + szProp + "></A:prop></A:set>\r\n";
               }
			   else
               {                   
                   szBody = szBody + "<A:remove><A:prop><" + szProp + "/></A:prop></A:remove>\r\n";
               }
		   }

           // An empty list still produces an update with no set or remove entries, and it is sent.
           szBody += "</A:propertyupdate>\r\n";

           byte[] bBody = null;      
           try { bBody = szBody.getBytes( "UTF-8" ); }
           catch (Exception e) { ; }
       
           NVPair[] hdrs = m_parent.buildHeader( null );
       
           rc = m_parent.handleRequest( ts, szHref, "PROPPATCH", hdrs, bBody, err );
      
           if (rc == 0 )      
           {           
               m_parent.setReturnData( ts );        
           }
       }
       
       return rc;
   }
   
   
   /**
    * Answers from the element id alone without a server request. DESC becomes the last path
    * segment of the element's URL, SCLA is blank, and ECLA is the text after the last colon of the
    * element id. The request parameter table itself is returned as ts.m_resParm, carrying these
    * three added values.
    */
   protected int handleGetProp( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String  elementId   = p.getValue( "eid" );
       String  szHref      = getHREF( elementId );       
       
       String  sclass = "";
       
       if ( szHref.charAt( szHref.length()-1 ) == '/' )
       {
           szHref = szHref.substring( 1, szHref.length()-1 );
       }

       String descr = szHref;
       // Example: "srv/ws/docs/a.txt" gives DESC "a.txt"; a URL without '/' is used whole.
       int pos = szHref.lastIndexOf( "/" );
       if ( pos >= 0 )
       {
           descr = szHref.substring( pos+1 );
       }

       p.setValue( "DESC", descr );
       p.setValue( "SCLA", sclass );

       String eclass = "";
       // An element id without ':' yields an empty ECLA.
       int nPos = elementId.lastIndexOf( ":" );
       if ( nPos >= 0 )
       {
           eclass = elementId.substring( nPos+1 );           
       }
       
       p.setValue( "ECLA", eclass );
       
       ts.m_resParm = p;
       
       return rc;
   }
   
   
   
   /**
    * Returns an element's properties under gateway attribute names. It points "source" at the
    * element's URL and runs the Depth 0 PROPFIND, then renames each row's property:
    * getcontentlength to ContentLength, getlastmodified to DateLastModified, creationdate to
    * DateCreated, href to Location, getcontenttype to MimeType, resourcetype to ElementType and
    * owner to Owner. Other names pass through unchanged.
    */
   protected int handleGetAttr( asysTransState ts, asysListMngr lMngr, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String  elementId   = p.getValue( "eid" );
       String  szHref      = getHREF( elementId );
       
       p.setValue( "source",  szHref );
       
       rc = handlePropFindAttr( ts, lMngr, err );
       
       if (rc == 0 )
       {
           asysParmResult res = (asysParmResult)ts.m_resData;
           String  attrval   = null;
           
           asysParmResult res1 = new asysParmResult();
           res1.getColumnList().setValues( "ELEMENTID", "ATTR", "ATTRVAL" );
           res1.getColumnClass().setValues( "","","");
           // When the PROPFIND left no result, res1 is made the same empty result, so the loop
           // does nothing and an empty table with the usual columns is returned.
           if ( res == null )
           {
               res = new asysParmResult();
               res.getColumnList().setValues( "ELEMENTID", "ATTR", "ATTRVAL" );
               res.getColumnClass().setValues( "","","");
               res1 = res;
           }
           
           for ( int i=0; i < res.count(); i++ )
           {
               asysParmVector row1 = new asysParmVector();
               asysParmVector row  = res.get( i );
               
               // New rows keep the layout of the rows read: two blanks, element id, attribute,
               // value.
               row1.setValues( "", "", row.get(2) );
               String attr = row.get( 3 );
               
               // Names are matched by substring in this order, so a prefixed name such as
               // "a:getcontentlength" still matches.
               if ( attr.indexOf( "getcontentlength" ) >= 0 )
               {
                   row1.setValues( "ContentLength" );
               }               
               else if ( attr.indexOf( "getlastmodified" ) >= 0  )
               {
                   row1.setValues( "DateLastModified" );
               }               
               else if ( attr.indexOf( "creationdate" ) >= 0  )
               {
                   row1.setValues( "DateCreated" );
               }               
               else if ( attr.indexOf( "displayname" ) >= 0 ) 
               {
                    // The display name is not returned as an attribute
                    continue;
               }               
               else if ( attr.indexOf( "href" ) >= 0 ) 
               {
                   row1.setValues( "Location" );                   
               }
               else if ( attr.indexOf( "getcontenttype" ) >= 0 ) 
               {
                   row1.setValues( "MimeType" );
               }               
               else if ( attr.indexOf( "resourcetype" ) >= 0 ) 
               {
                   row1.setValues( "ElementType" );
               }               
               else if ( attr.indexOf( "owner" ) >= 0  )
               {
                   row1.setValues( "Owner" );
               }
               else
               {
                   row1.setValues( attr );
               }                             
                              
               row1.setValues( row.get(4) );               
          
               res1.add( row1 );
           }
                      
           ts.m_resData = res1;
       }
       
       return rc;
   }
   
   
   /**
    * Sets one property. It requires "attr" and "value" and points "source" at the element's URL.
    * It then wraps a single set operation in an asysParmList placed in ts.m_trans.m_data, where
    * handlePropPatch reads it.
    */
   protected int handleAddAttr( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       
       String  szAttr = p.getValue( "attr" );
       String  szAttrValue = p.getValue( "value" );
       
       // A missing name or value fails with EXT_INV_REQ before any request is made.
       if ( szAttr == null || szAttrValue == null )
       {
           rc = extConstant.EXT_INV_REQ;
           err.append( "No property name or property value specified for PROPPATCH request" );
           return rc;
       }              
   
       String  elementId = p.getValue( "eid" );
       String  szHref    = getHREF( elementId );
          
       p.setValue( "source", szHref );
       
       asysParmList pl = new asysParmList();
       asysParmVector pv = new asysParmVector();
       
       pv.setValues( "set", szAttr, szAttrValue );
       pl.add( pv );
       
       ts.m_trans.m_data = pl;
       
       rc = handlePropPatch( ts, err );
       ts.m_data = null;
       
       return rc;
   }   
   
   /**
    * Removes one property in the same way as handleAddAttr, with a single "remove" operation and
    * no value; only "attr" is required.
    */
   protected int handleDeleteAttr( asysTransState ts, StringBuffer err )
   {
	   int rc=0;

	   asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

	   String  szAttr = p.getValue( "attr" );

	   if ( szAttr == null )
	   {
		   rc = extConstant.EXT_INV_REQ;
           err.append( "No property name specified for PROPPATCH request" );
		   return rc;
	   }

	   String  elementId = p.getValue( "eid" );
	   String  szHref    = getHREF( elementId );

	   p.setValue( "source", szHref );

	   asysParmList pl = new asysParmList();
	   asysParmVector pv = new asysParmVector();

	   pv.setValues( "remove", szAttr );
	   pl.add( pv );

	   ts.m_trans.m_data = pl;

	   rc = handlePropPatch( ts, err );
	   ts.m_data = null;

	   return rc;
   }
   
            
   /**
    * Fills "fsize", "cdate" and a blank "cclass" in the request table and returns the table as
    * ts.m_resParm. If m_currElement already holds the same URL, the cached length and
    * last-modified date are used with no request. Otherwise a Depth 0 PROPFIND is made, which also
    * refreshes m_currElement for the next call.
    */
   protected int handleGetCClass( asysTransState ts, asysListMngr lMngr, StringBuffer err )
   {
       int rc=0;            
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String  elementId   = p.getValue( "eid" );
       String  szHref      = getHREF( elementId );
       
       // The cache hit needs exact string equality of URLs; a URL differing only by case or a
       // trailing slash leads to a fresh PROPFIND.
       if ( m_currElement != null && m_currElement.szHREF.equals( szHref ) )
       {
           p.setValue( "cclass", "" );
           p.setValue( "fsize",  m_currElement.szContentLength );
           p.setValue( "cdate",  m_currElement.szLastModifiedDate );
       }
       
       else
       {
    	   p.setValue( "source",  szHref );

           rc = handlePropFindAttr( ts, lMngr, err );

    	   // Defaults are written after the PROPFIND, so they are present even when it fails; rows
    	   // from a successful reply then overwrite them.
    	   p.setValue( "fsize",  "0" );
	       p.setValue( "cdate",  "" );
	       p.setValue( "cclass", "" );

           if ( rc == 0 )
           {
               asysParmResult res = (asysParmResult)ts.m_resData;
               String  attrval   = null;

               if ( res != null )
               {
                   for ( int i=0; i < res.count(); i++ )
                   {
                        asysParmVector v = res.get( i );

                        String  attr = v.get(3);
                        if ( attr.indexOf( "getcontentlength" ) >= 0 )
                        {
                            // An empty content length is reported as "0".
                            p.setValue( "fsize", v.get(4).equals( "" ) ? "0" : v.get(4) );
                        }
                        else if ( attr.indexOf( "getlastmodified" ) >= 0  )
                        {
                            p.setValue( "cdate", v.get(4) );
                        }
                   }
               }
           }
       }
       
       ts.m_resParm = p;
       
       return rc;
   }
   
   
   /**
    * Downloads an element with GET and returns it as a file descriptor. The file named by the GET
    * reply is opened as a stream on this machine, and FILE from the request becomes the local file
    * name of the result. A missing file gives EXT_FILE_NOTFOUND with its name in err.
    */
   protected int handleGetContent( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       // This handler reads the upper-case keys "EID" and "FILE".
       String elementId = p.getValue( "EID" );
       String file = p.getValue( "FILE" );
       String szHref = getHREF( elementId );
       
       listElement le = new listElement();
       le.szHREF = szHref;
       
       rc = handleGet( ts, le, err );       
       if (rc == 0)
       {
           String szFileName = le.szFileName;
           String szFileSize = le.szContentLength;
                      
           // Result data type 3 accompanies the asysParmFile placed in ts.m_resData below.
           ts.m_resDatType = 3;               
           asysParmFile pf = new asysParmFile();
                          
           try
           {                          
               File f1 = new File( szFileName );
               FileInputStream fis = new FileInputStream(f1);
               pf.m_srcFile = szFileName;
               pf.setStream( fis );
               // m_size comes from the file on disk, not from the size the GET reply carried.
               pf.m_size = (int)f1.length();
               pf.m_localFile = file;
               
               ts.m_resData = pf;
           }
           catch ( FileNotFoundException fnfe )
           {
               err.append( szFileName );
               rc = extConstant.EXT_FILE_NOTFOUND;
           }
        }        
        
       return rc;
   }
   
  
         
   /**
    * Reports the two element classes of this gateway without a server request. Each row has two
    * leading blanks, then CLASSID and DESCR, both set to the class name, then ICONTAIN, ECONTAIN,
    * DCONTAIN and USERSCLASS. Only the collection class has ECONTAIN "1"; handleInsert checks the
    * same three container flags on a source element's class.
    */
   protected int handleGetEClasses( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmResult res = new asysParmResult();
       res.getColumnList().setValues( "CLASSID", "DESCR", "ICONTAIN", "ECONTAIN", "DCONTAIN", "USERSCLASS" );
       res.getColumnClass().setValues( "", "", "", "", "", "" );
       
       asysParmVector row = new asysParmVector();
       row.setValues( "", "", m_parent.m_szEClassFile, m_parent.m_szEClassFile, "0","0","0","");
       res.add( row );
       
       asysParmVector row1 = new asysParmVector();
       row1.setValues( "", "", m_parent.m_szEClassColl, m_parent.m_szEClassColl, "0","1","0","");
       res.add( row1 );
       
       ts.m_resData = res;
       
       return rc;
   }
   
   
   /**
    * Returns one ATTR/VALUE row with the icon for a class: "efolder.gif" for the collection class
    * and "$BYEXT$" for the file class, the marker the insert handlers read as "derive the MIME
    * type from the extension". Other ids get a blank pair.
    */
   protected int handleGetEClassesAttr( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String eclassid = p.getValue( "eclassid" );
       
       asysParmResult res = new asysParmResult();
       res.getColumnList().setValues("ATTR", "VALUE" );       
       asysParmVector row = new asysParmVector();
       row.setValues( "", "" );       
       
       if ( eclassid.equals( m_parent.m_szEClassColl ) )
       {
           row.setValues( "icon", "efolder.gif" );
       }
       else if ( eclassid.equals( m_parent.m_szEClassFile ) )
       {
           row.setValues( "icon", "$BYEXT$" );
       }
       else
       {
           row.setValues( "", "" );
       }
       
       res.add( row );
       ts.m_resData = res;
       
       return rc;
   }
    
         
   /**
    * Reports success without sending any request.
    */
   protected int  handleRemoveElement ( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       return rc;
   }
   
   
   /**
    * Deletes the element's URL with DELETE, reading the upper-case "EID" key. On success the reply
    * goes through setReturnData; otherwise the request's code is returned as is.
    */
   protected int  handleDeleteElement ( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String elementId = p.getValue( "EID" );
       String szHref = getHREF( elementId );
                    
       NVPair[] hdrs = m_parent.buildHeader( null );
                     
       rc = m_parent.handleRequest( ts, szHref, "DELETE", hdrs, null, err );
      
       if (rc != 0 ) return rc;
       
       m_parent.setReturnData( ts );
              
       return rc;
   }

   
   /**
    * Reports success without sending any request; the description on the server is not changed.
    */
   protected int handleUpdateElementDescr( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       return rc;
   }

   
   
   /**
    * Copies an element from the repository reached through con into the WebDAV container
    * containerId, recursing into containers. A class with any container flag set becomes a
    * collection, created with MKCOL when a PROPFIND on it fails, and each child is inserted into
    * it. Other classes have their content downloaded to a temp file and sent with PUT. On success
    * the new element's gateway id is left in the "elementid" parameter.
    */
   protected int handleInsert( asysTransState ts, asysConnectData con, String elementId, 
                               String containerId, StringBuffer err )
   {
       int rc=0, nApiTimeout;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
                 
       Vector vElementId = m_extUtil.splitExternalId( elementId, m_parent.m_szGatewayId );
       Vector vContainerId = m_extUtil.splitExternalId( containerId, m_parent.m_szGatewayId );
       
       String  szIndexId = m_extUtil.getIndexId( containerId, m_parent.m_szGatewayId );                
       
       // The API timeout defaults to the parent's value; the index's APITIMEOUT attribute
       // overrides it, and text that is not an integer falls back to the default.
       String szApiTimeOut = Integer.toString( m_parent.m_nApiTimeout );
       if ( szIndexId != null )
       {
           szApiTimeOut = m_parent.m_defs.getExtIndexAttr( szIndexId, "APITIMEOUT", szApiTimeOut );
       }       
       try
       {
           nApiTimeout = Integer.parseInt( szApiTimeOut );
       }
       catch( Exception e )
       {
           nApiTimeout = m_parent.m_nApiTimeout;
       }  
       con.setTimeout( nApiTimeout );
       
       asysUsrEClassColl eccoll = new asysUsrEClassColl( con, false );      
       // The class collection is loaded for the first part of the split element id and then
       // searched for this element's class; no class means EXT_NO_ECLASSFOUND and nothing is
       // written.
       eccoll.retrieve( (String)vElementId.get(0) );
       
       asysUsrEClass ec = eccoll.findEClassForElement( elementId );
       if ( ec == null )
       {
           rc = extConstant.EXT_NO_ECLASSFOUND;
       }
       else
       {
           String szContainerHref = getHREF( containerId );
           getHREF( elementId );
           
           asysUsrElement ue = new asysUsrElement( con );
           ue.m_elementId = elementId;
           
           ue.retrieveProps( elementId, true, false );           
           NVPair[] hdrs = m_parent.buildHeader( null );
           
           // The target name is the last segment of the element's description, ignoring one
           // trailing slash: "docs/report/" gives "report". The new URL is the container URL, then
           // "/" unless it already ends with one, then that name.
           String szFolder = ue.m_descr;
           if ( szFolder.charAt( szFolder.length()-1 ) == '/' )
           {
               szFolder = szFolder.substring( 0, szFolder.length()-1 );
           }
           
           int nPos2 = szFolder.lastIndexOf( '/' );
           if ( nPos2 >= 0 )
           {
               szFolder = szFolder.substring( nPos2 + 1 );
           }
           
           String szHref;           
           if ( szContainerHref.charAt(szContainerHref.length()-1)=='/' )
           {
               szHref = szContainerHref + szFolder;
           }
           else
           {
               szHref = szContainerHref + "/" + szFolder;
           }
           
           // The flags are strings, and "1" in any one of the three makes the class a container.
           if ( ec.m_externalContainer.equals( "1" ) || ec.m_internalContainer.equals( "1" ) || 
                ec.m_dynamicContainer.equals( "1" ) )
           {
               String szVRA   = getVirtualRoot( szIndexId );
               
               String internalId = szHref.toLowerCase();
               String szLoc = szVRA.toLowerCase();
                  
               if ( internalId.startsWith(szLoc) )
               {
                   internalId = szHref.substring( szVRA.length() );
               }
               else
               {
                   internalId = szHref; 
               }                  
               
               internalId = internalId + ":" + szIndexId;
               
               Hashtable ht = new Hashtable();
               ht.put( "depth", "0" );
               ht.put( "source", szHref );             
               
               
               String  szEClassColl = m_parent.m_szEClassColl;
               
               ht.put( "econid", containerId );               
               asysExtWebDav ewd = new asysExtWebDav( con );
               // Asks the repository's WebDAV call whether the collection already exists; any
               // nonzero answer leads to MKCOL on the URL with a trailing slash.
               rc = ewd.webdav( (String)vContainerId.get( 0 ), "PROPFIND", null, ht );                              
               if ( rc != 0 )
               {   
                   String szHref1 = szHref + "/";                  
                   rc = m_parent.handleRequest( ts, szHref1, "MKCOL", hdrs, null, err );
                   
                   if (rc != 0 )
                   {
                       err.append( ewd.getLastError() );
                       return rc;                    
                   }
               }
                                   
               // The collection's id uses the collection class; ts.m_resData is cleared so the
               // reply of the check or MKCOL is not returned as data.
               String szElementId = extUtil.makeExistingId( m_parent.m_szGatewayId, internalId, szEClassColl );
               p.setValue( "elementid", szElementId );                    
               ts.m_resData = null;
               
               rc = ue.getContainerElements();
               if ( rc != 0 )
               {
                   rc = extConstant.EXT_GETCONTENTS_FAIL;
                   err.append( ue.getLastError() );
               }
               else
               {
                   ts.m_resParm = p;
                   for ( int i=0; i < ue.m_content.getCollCount(); i++ )
                   {
                       asysUsrElement uechild = (asysUsrElement)ue.m_content.getCollObject(i);                     
                       // Each child goes into the new collection by recursion, which rewrites
                       // "elementid" with the child's id; the loop stops at the first failure and
                       // keeps that code.
                       rc = handleInsert( ts, con, uechild.m_elementId, szElementId, err );
                       if ( rc != 0 )
                       {
                           break;
                       }
                   }                   
                   // Restores the collection's own id after the children overwrote it.
                   p.setValue( "elementid", szElementId );
               }                              
           }
           else
           {            
               ec.retrieveAttrs();
                                           
               // MIME type order: the class's "mime" attribute, then its "DefaultMime", then
               // application/octet-stream.
               String szMimeType =  ec.findAttrValue( "mime" );               
               if ( szMimeType == null || szMimeType.trim().length() <=0 )
               {                  
                   szMimeType = ec.findAttrValue( "DefaultMime" );               
               }                                
               
               if ( szMimeType == null || szMimeType.trim().length() <= 0 )
               {
                   szMimeType = "application/octet-stream";
               }
               // $BYEXT$ derives the type from the description's extension, and no extension gives
               // application/octet-stream. If the static table also answers
               // application/octet-stream, the server's table for that extension is asked and the
               // text before its last comma is used; without a comma the earlier type stays.
               if ( szMimeType.equalsIgnoreCase("$BYEXT$" ) )
               {
                   String szExt = "";
                   int nPos = ue.m_descr.lastIndexOf( "." );
                   if ( nPos >= 0 )
                   {
                       szExt = ue.m_descr.substring(nPos+1).trim().toLowerCase();
                   }
                                   
                   if ( szExt.length() <= 0 )
                   {
                       szMimeType = "application/octet-stream";
                   }
                   else 
                   {
                       szMimeType = asysMimeTypes.getMimeType( ue.m_descr );
 
                       if ( szMimeType.equals("application/octet-stream") )
                       {
                           asysServerMimeTypes smt = new asysServerMimeTypes( con );
                           smt.retrieve( szExt );
                           if ( smt.m_mimeType.length() > 0 )
                           {
                               nPos = smt.m_mimeType.lastIndexOf( "," );
                               if ( nPos >= 0 ) szMimeType = smt.m_mimeType.substring(0,nPos);           
                           }
                       }                                                      
                   }                                                  
               }                           
               else
               {                  
                   // For a fixed class type, the element's own MimeType attribute is asked for,
                   // with the class type passed along.
                   szMimeType = ue.getExAttrVal( "MimeType", szMimeType );
               }
                                        
               try
               {                  
                   // The temp file's directory is recorded in the parent's m_szTempDir; szTempDir
                   // holds the temp file's full path, which is where getContent writes the
                   // download.
                   File f = File.createTempFile( "webdav", ".tmp" );
                   m_parent.m_szTempDir = f.getParent();
                   String szTempDir = f.getAbsolutePath();
                  
                   rc = ue.getContent( szTempDir  );
                  
                   if (rc == 0)
                   {                      
                       int nSize=hdrs.length;
                       boolean blnFound = false;
                       
                       // Replace an existing Content-Type header, moving it to the end
                       for ( int i=0; i<nSize; i++ )
                       {
                           NVPair nvp = hdrs[i];
                           if ( !nvp.getName().equalsIgnoreCase( "Content-Type" ) )
                           {
                               continue;
                           }
                   
                           // Example: [A, Content-Type, B] becomes [A, B, Content-Type: new type].
                           // Entries after the match shift left one place and the last slot takes
                           // the new header, so the array length is unchanged.
                           int j=i;
                           for (; j < nSize-1; j++ )
                           {
                               hdrs[j] = hdrs[j+1];
                           }
                   
                           hdrs[j] = new NVPair( "Content-Type", szMimeType );
                           blnFound = true;
                           break;
                       }
                   
                       if ( !blnFound )
                       {                       
                           // Without a Content-Type header the array grows by one and the header
                           // fills the new last slot.
                           hdrs = (NVPair[])Util.resizeArray(hdrs, nSize+1);
                           hdrs[nSize++] = new NVPair( "Content-Type", szMimeType );
                       }
                  
                       // The whole downloaded file is read into memory as the PUT body.
                       byte[] bBody = Files.readAllBytes( f.toPath() );
                       rc = m_parent.handleRequest( ts, szHref, "PUT", hdrs, bBody, err );
                  
                       if (rc == 0 )
                       {
                           asysParmList pl = (asysParmList)ts.m_resData;
                           if ( pl != null )
                           {                                             
                               Vector v = (Vector)pl.m_items.get( 0 );
                               // The first entry of the reply vector is dropped; the new id below
                               // is built from szHref, not from the reply.
                               v.removeElementAt( 0 );                      
                           }
                           
                           String szVRA   = getVirtualRoot( szIndexId );
               
                           String internalId = szHref.toLowerCase();
                           String szLoc = szVRA.toLowerCase();
                  
                           if ( internalId.startsWith(szLoc) )
                           {
                               internalId = szHref.substring( szVRA.length() );
                           }
                           else
                           {
                               internalId = szHref; 
                           }
                  
                           internalId = internalId + ":" + szIndexId;
                  
                           // Files get the file class in their id; ts.m_resData is cleared so only
                           // the parameter table is returned.
                           String szElementId = extUtil.makeExistingId( m_parent.m_szGatewayId, internalId, m_parent.m_szEClassFile );
                           p.setValue( "elementid", szElementId );
                    
                           ts.m_resParm = p;
                           ts.m_resData = null;                                            
                       }
                                                                  
                   }
                   else
                   {
                       err.append( ue.getLastError() );
                       rc = extConstant.EXT_DOWNLOADFILE_FAIL;
                   }
                   f.delete();
               }
               catch (FileNotFoundException ex)
               {
                   // FileNotFoundException is caught before the general handler so it keeps its
                   // own code; any other failure in this block, such as a failed read, gives
                   // EXT_READFILE_FAIL.
                   err.append( ex.getMessage() );
                   rc = extConstant.EXT_FILE_NOTFOUND;               
               }
               catch (Exception ex)
               {
                   err.append( ex.getMessage() );
                   rc = extConstant.EXT_READFILE_FAIL;               
               }
           }
       }
               
       return rc;
   }
   
    
   /**
    * Opens a repository connection to the target machine and runs handleInsert for "eid" into
    * "econid". The target is read as "host:port"; without a colon the defaults localhost and 2102
    * are used, and a port that is not an integer throws NumberFormatException out of this method.
    */
   protected int  handleInsertElement ( asysTransState ts, StringBuffer err )
   {
       int rc=0;
                     
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String elementId = p.getValue( "eid" );
       String containerId = p.getValue( "econid" );                   
      
       String szServer = "localhost";
       int nPort=2102;
       
       int nPos = ts.m_trans.m_targetMach.indexOf( ":" );
       if ( nPos >= 0 )
       {
           szServer = ts.m_trans.m_targetMach.substring( 0,nPos );
           nPort = Integer.parseInt( ts.m_trans.m_targetMach.substring( nPos+1 ) );
       }

       asysConnectData con = new asysConnectData( szServer, nPort,
                                                  "DASL", ts.m_trans.m_user, ts.m_trans.m_pswd );
                     
        if ( con == null )
        {
           rc = extConstant.EXT_NO_DATACONN;
        }
        else
        {                                                                  
           rc = handleInsert( ts, con, elementId, containerId, err );
        }
          
       return rc;
   }
   
   
   /**
    * Creates a new element under the container "econid" from request parameters. With a file in
    * "FILE" and the file class in "ECLA" it uploads the file with PUT; otherwise it makes a
    * collection with MKCOL. On success the new id goes into "elementid", "FILEREQUIRED" is removed
    * and the table is returned as ts.m_resParm.
    */
   protected int  handleAddElement ( asysTransState ts, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String containerId = p.getValue( "econid" );
       String szHref      = getHREF( containerId );
       
       String szDesc  = p.getValue( "DESC" );
       String sclass  = p.getValue( "SCLA" );
       String eclass  = p.getValue( "ECLA" );
       // A blank CCLA means the MIME type is taken from the original file name's extension.
       String szMimeType = p.getValue( "CCLA" );       
       if ( szMimeType == null || szMimeType.trim().length() <= 0 )
       {
           szMimeType = "$BYEXT$";
       }
       
       String szFile = p.getValue( "FILE" );
       String szOrigFile = p.getValue( "ORIGINALFILE" );
       if ( szOrigFile == null ) szOrigFile = "";
       
       String szFileSize = p.getValue( "FSIZE" );
       
       // Depth, Overwrite and Destination headers go with both PUT and MKCOL; Destination is the
       // container's URL, captured before szHref is extended with the new name.
       String szDepth = "Infinity";
       String szOverwrite  = "T";
       String szDest       = szHref;
       
       byte[]  bBody = null;
       boolean blnDone = false;
       int nElementType=1;
       
       if ( szFile != null && szFile.trim().length() > 0 )
       {
           // When source and target machines differ, the file is first requested
           // from the source into a local temporary file.
           String srcMach; String destMach;
           // Only the host part before ':' is compared. "LocalHost" on either side is replaced by
           // this machine's name so a literal localhost and the real name compare equal; if that
           // lookup fails, the names stay as given.
           int pos = ts.m_trans.m_srcMach.indexOf( ":" );
           if ( pos >=0 ) 
           {
               srcMach = ts.m_trans.m_srcMach.substring(0,pos);
           }
           else
           {
               srcMach = ts.m_trans.m_srcMach;
           }
           
           pos = ts.m_trans.m_targetMach.indexOf( ":" );
           if ( pos >=0 ) 
           {
               destMach = ts.m_trans.m_targetMach.substring(0,pos);
           }
           else
           {
              destMach = ts.m_trans.m_targetMach;
           }
           
           try
           {
              if ( srcMach.equalsIgnoreCase( "LocalHost" ) )
              {
                  srcMach = InetAddress.getLocalHost().getHostName();
              }
              if ( destMach.equalsIgnoreCase( "LocalHost" ) )
              {
                  destMach = InetAddress.getLocalHost().getHostName();
              }
           }
           catch (Exception ignore) { ; }
           
           // Two-pass upload: when the file is on another machine and FILEREQUIRED is still empty,
           // nothing is sent. An asysParmFile naming a new local temp file is returned instead,
           // FILE is pointed at that path, FILEREQUIRED becomes "1" and rc stays 0. After the
           // caller delivers the file, the next call with the same table skips this branch and
           // uploads.
           if ( !srcMach.equalsIgnoreCase( destMach ) && p.getValue("FILEREQUIRED").equals("") )
           {
               asysParmFile f = new asysParmFile();
               f.m_srcFile = szFile;
               
               try
               {                           
                    File f1 = File.createTempFile( "webdav", ".tmp" );                  
                    m_parent.m_szTempDir = f1.getParent();
                    f.m_localFile = f1.getAbsolutePath();
                    f1 = null;
                    // Failures creating the temp file or parsing FSIZE are swallowed, and the file
                    // descriptor is still returned.
                    f.m_size = Long.parseLong(szFileSize);
               }                    
               catch (Exception e) { ; }                    
                                                  
                                                                              
               p.setValue( "FILE", f.m_localFile );                    
               p.setValue( "FILEREQUIRED", "1" );
                    
               ts.m_resData = f;
               ts.m_resParm = ts.m_trans.m_parm;               

               return rc;
           }
                      
           else if ( eclass != null && eclass.equals( m_parent.m_szEClassFile ) )  
           {
               if ( szMimeType.equalsIgnoreCase("$BYEXT$" ) )
               {
                   String szExt = "";
                   // The extension comes from ORIGINALFILE because FILE may name a temp file.
                   int nPos = szOrigFile.lastIndexOf( "." );
                   if ( nPos >= 0 )
                   {
                       szExt = szOrigFile.substring(nPos+1).trim().toLowerCase();
                   }
                   
                   if ( szExt.length() <= 0 )
                   {
                       szMimeType = "application/octet-stream";
                   }
                   else 
                   {
                       szMimeType = asysMimeTypes.getMimeType( szOrigFile );
 
                       if ( szMimeType.equals("application/octet-stream") )
                       {                   
                           // The server MIME table is reached through a new connection to the
                           // target machine, built as in handleInsertElement and with the same
                           // index timeout rule as handleInsert.
                           String szServer = "localhost";
                           int nPort=2102;
       
                           nPos = ts.m_trans.m_targetMach.indexOf( ":" );
                           if ( nPos >= 0 )
                           {
                               szServer = ts.m_trans.m_targetMach.substring( 0,nPos );
                               nPort = Integer.parseInt( ts.m_trans.m_targetMach.substring( nPos+1 ) );
                           }                         

                           asysConnectData con = new asysConnectData( szServer, nPort,
                                                 "DASL", ts.m_trans.m_user, ts.m_trans.m_pswd );
                     
                           if ( con != null )
                           {  
                               asysServerMimeTypes smt = new asysServerMimeTypes( con );
                        
                               String  szIndexId = m_extUtil.getIndexId( containerId, m_parent.m_szGatewayId );                
       
                               String szApiTimeOut = Integer.toString( m_parent.m_nApiTimeout );
                               if ( szIndexId != null )
                               {
                                    szApiTimeOut = m_parent.m_defs.getExtIndexAttr( szIndexId, "APITIMEOUT", szApiTimeOut );
                               }       
                               int nApiTimeout;
                               try
                               {
                                    nApiTimeout = Integer.parseInt( szApiTimeOut );
                               }
                               catch( Exception e )
                               {
                                  nApiTimeout = m_parent.m_nApiTimeout;
                               }                    
                               
                               con.setTimeout( nApiTimeout );
                               
                               smt.retrieve( szExt );
                               if ( smt.m_mimeType.length() > 0 )
                               {
                                   nPos = smt.m_mimeType.lastIndexOf( "," );
                                   if ( nPos >= 0 ) szMimeType = smt.m_mimeType.substring(0,nPos);           
                               }
                           }                                                      
                           con = null;
                       }                           
                   }                  
               }
                                    
               // DESC must be non-empty, since its last character is read; its last segment names
               // the new element, as in handleInsert.
               String szFolder = szDesc;
               if ( szFolder.charAt( szFolder.length()-1 ) == '/' )
               {
                   szFolder = szFolder.substring( 0, szFolder.length()-1 );
               }

               int nPos2 = szFolder.lastIndexOf( '/' );
               if ( nPos2 >= 0 )
               {
                   szFolder = szFolder.substring( nPos2 + 1 );      
               }

               if ( szHref.charAt(szHref.length()-1) == '/' )
               {
                   szHref = szHref + szFolder;
               }
               else
               {
                   szHref = szHref + "/" + szFolder;      
               }
                                           
               // blnDone is set before the read, so the collection path below is skipped even if
               // the read or the PUT fails.
               blnDone = true;
               try
               {
                   bBody = Files.readAllBytes( new File( szFile ).toPath() );
               }
               catch (Exception ex)
               {
                   err.append( ex.getMessage() );
                   return extConstant.EXT_READFILE_FAIL;
               }
               nElementType = 0;

               asysParmHashtable pht = new asysParmHashtable();
               pht.setValue( "Depth", szDepth );
               pht.setValue( "Overwrite", szOverwrite );
               pht.setValue( "Destination", szDest );
               pht.setValue( "Content-Type", szMimeType );    
               
               NVPair[] hdrs = m_parent.buildHeader( pht );
                 
               rc = m_parent.handleRequest( ts, szHref, "PUT", hdrs, bBody, err );      
           }                                                        
                                      
       }                     
       
       // Runs when no upload was made: no FILE was given, or the class is not the file class.
       // bBody is null here, and the trailing slash marks the URL as a collection.
       if ( !blnDone && rc == 0 )
       {
           String szFolder = szDesc;
           if ( szFolder.charAt( szFolder.length()-1 ) == '/' )
           {
               szFolder = szFolder.substring( 0, szFolder.length()-1 );
           }

           int nPos2 = szFolder.lastIndexOf( '/' );
           if ( nPos2 >= 0 )
           {
               szFolder = szFolder.substring( nPos2 + 1 );      
           }

           if ( szHref.charAt(szHref.length()-1) == '/' )
           {
               szHref = szHref + szFolder;
           }
           else
           {
               szHref = szHref + "/" + szFolder;      
           }                                                                

           szHref += "/";

           asysParmHashtable pht = new asysParmHashtable();
           pht.setValue( "Depth", szDepth );
           pht.setValue( "Overwrite", szOverwrite );
           pht.setValue( "Destination", szDest );
           
           NVPair[] hdrs = m_parent.buildHeader( pht );
               
           rc = m_parent.handleRequest( ts, szHref, "MKCOL", hdrs, bBody, err );           
       }
       
       if (rc == 0 )
       {
           // The first entry of the reply vector is taken as the created URL and turned into an
           // internal id as elsewhere. nElementType 0, set only on the PUT path, chooses the file
           // class; otherwise the collection class is used.
           asysParmList pl = (asysParmList)ts.m_resData;
           if ( pl != null )
           {                                               
               Vector v = (Vector)pl.m_items.get( 0 );
               
               
               String szIndexId = m_extUtil.getIndexId( containerId, m_parent.m_szGatewayId );                
       
               String szVRA   = getVirtualRoot( szIndexId );
               String szEClassFile = m_parent.m_szEClassFile;
               String szEClassColl = m_parent.m_szEClassColl;
              
               String  szHref1 = (String)v.get(0);
                   
               String internalId = szHref1.toLowerCase();
               String szLoc = szVRA.toLowerCase();
                  
               if ( internalId.startsWith(szLoc) )
               {
                   internalId = szHref1.substring( szVRA.length() );
               }
               else
               {
                   internalId = szHref1; 
               }
                  
               internalId = internalId + ":" + szIndexId;
               
               String szElementId;               
               if ( nElementType == 0 )
               {
                   szElementId = extUtil.makeExistingId( m_parent.m_szGatewayId, internalId, szEClassFile );
               }
               else
               {
                   szElementId = extUtil.makeExistingId( m_parent.m_szGatewayId, internalId, szEClassColl );
               }
               
               p.setValue( "elementid", szElementId );                    
               // Removing FILEREQUIRED lets a later upload with the same table start again at the
               // two-pass check.
               p.m_table.remove( "FILEREQUIRED" );                   
                              
               ts.m_resParm = p;
               ts.m_resData = null;                                                        
           }                                                
       }
       
       return rc;
   }
   
   
   /**
    * Returns a table describing one element: MimeType, ElementType, filename, ContentLength,
    * DateLastModified, DateCreated, Name, Location, elementid and both configured class names. It
    * answers from m_currElement when its URL matches, and otherwise from a Depth 0 PROPFIND.
    */
   protected int  handleGetElementInfo( asysTransState ts, asysListMngr lMngr, StringBuffer err )
   {
       int rc=0;
       
       asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
       String  elementId   = p.getValue( "elementid" );
       String  szHref      = getHREF( elementId );
       
       String  szIndexId   = m_extUtil.getIndexId( elementId, m_parent.m_szGatewayId );                
       String  szVRA       = getVirtualRoot( szIndexId );
       
       if ( m_currElement != null && m_currElement.szHREF.equals( szHref ) )
       {
           asysParmHashtable ht = new asysParmHashtable();
           
           // MimeType is written twice on this path; the later write with the cached content type
           // wins.
           ht.setValue( "MimeType", "application/octet-stream" );           
           ht.setValue( "ElementType", Integer.toString( m_currElement.nElementType ) );
           ht.setValue( "filename", "");
           ht.setValue( "ContentLength", m_currElement.szContentLength);
           ht.setValue( "DateLastModified", m_currElement.szLastModifiedDate);
           ht.setValue( "DateCreated", m_currElement.szCreationDate);
           ht.setValue( "Name", m_currElement.szDisplayName);                           
           ht.setValue( "Location", m_currElement.szHREF);           
           
           // Here the remainder kept is the lowercased URL, so "SRV/ws/A.txt" under root "srv/ws/"
           // becomes "a.txt" followed by ":" and the index id.
           String href = m_currElement.szHREF.toLowerCase();           
           String szLoc = szVRA.toLowerCase();
           
           if ( href.startsWith(szLoc) )
           {
               href = href.substring( szVRA.length() );
           }
           
           href = href + ":" + szIndexId;
           ht.setValue( "elementid", href );
           
           ht.setValue( "MimeType", m_currElement.szContentType);
                      
           ht.setValue( "EClassColl", m_parent.m_szEClassColl);
           ht.setValue( "EClassFile", m_parent.m_szEClassFile);
           
           ts.m_resData = ht;
       }
       else
       {
           p.setValue( "source",  szHref );
           
           rc = handlePropFindAttr( ts, lMngr, err );           
           
           if (rc == 0 )
           {
               asysParmResult res = (asysParmResult)ts.m_resData;
               String  attrval   = null;
                           
               asysParmHashtable ht = new asysParmHashtable();
               // Defaults that remain when the reply lacks a property: application/octet-stream,
               // element type 0 and an empty file name.
               ht.setValue( "MimeType", "application/octet-stream" );           
               ht.setValue( "ElementType", "0" );
               ht.setValue( "filename", "" );
               
               if ( res != null )
               {                                      
                   for ( int i=0; i < res.count(); i++ )
                   {
                       asysParmVector v = res.get( i );
                       String  attr = v.get(3);
                              
                       if ( attr.indexOf( "getcontentlength" ) >= 0 )
                       {
                           ht.setValue( "ContentLength", v.get(4));
                       }
                       else if ( attr.indexOf( "getlastmodified" ) >= 0  )
                       {
                           ht.setValue( "DateLastModified", v.get(4));
                       }               
                       else if ( attr.indexOf( "creationdate" ) >= 0  )
                       {
                           ht.setValue( "DateCreated", v.get(4));
                       }               
                       else if ( attr.indexOf( "displayname" ) >= 0 ) 
                       {
                           ht.setValue( "Name", v.get(4));
                       }                          
                       else if ( attr.indexOf( "href" ) >= 0 ) 
                       {
                           String href = v.get(4);
                           ht.setValue( "Location", href);
                           
                           String internalId = href.toLowerCase();
                           String szLoc = szVRA.toLowerCase();
                  
                           if ( internalId.startsWith(szLoc) )
                           {
                               // On this path the original case is kept, since the substring is
                               // cut from href, not from the lowercased copy.
                               href = href.substring( szVRA.length() );
                           }
                           
                           href = href + ":" + szIndexId;
                           ht.setValue( "elementid", href );
                       }                                                
                       else if ( attr.indexOf( "getcontenttype" ) >= 0 ) 
                       {
                           ht.setValue( "MimeType", v.get(4));
                       }               
                       else if ( attr.indexOf( "resourcetype" ) >= 0 ) 
                       {
                           // Any resourcetype row sets ElementType to "1", whatever its value.
                           ht.setValue( "ElementType", "1");
                       }                               
                   }
               }
           
               ht.setValue( "EClassColl", m_parent.m_szEClassColl);
               ht.setValue( "EClassFile", m_parent.m_szEClassFile);
           
               ts.m_resData = ht;
           }
       }
       
       return rc;
   }
      
   
   /**
    * Copies an element's fields into a listElement, turning null into "" (or "0" for the content
    * length). It sets nElementType and szElementClass by the same blank-class rule the result
    * builders use.
    */
   protected void setElement( extElement elem, listElement element )
   {
      element.szContentLength   = elem.getContentLength()   == null ? "0" : elem.getContentLength();
      element.szContentType     = elem.getContentType()     == null ? ""  : elem.getContentType();
      element.szDisplayName     = elem.getDisplayName()     == null ? ""  : elem.getDisplayName();
      element.szElementId       = elem.getElementId()       == null ? ""  : elem.getElementId();
      element.szCreationDate    = elem.getCreationDate()    == null ? ""  : elem.getCreationDate();
      element.szHREF            = elem.getHREF()            == null ? ""  : elem.getHREF();
      element.szLastModifiedDate= elem.getLastModifiedDate()== null ? ""  : elem.getLastModifiedDate();
            
      String eclass = elem.getEClass();
      if ( eclass == null || eclass.trim().length() <=0 )
      {
          eclass = m_parent.m_szEClassFile;
          element.nElementType = 0;
      }
      else
      {
          eclass = m_parent.m_szEClassColl;
          element.nElementType = 1;                      
      }
      element.szElementClass = eclass;
   }
     
   
   /**
    * Maps a gateway element id back to a URL. The id is split and its second part used: if that
    * starts with "http" in any case, it is already a full URL. Otherwise a ":indexId" suffix
    * selects that index's virtual root and the rest is appended, so "a/b.txt:IX" gives
    * getVirtualRoot("IX") + "a/b.txt". Without a colon the parent's default PHP and workspace are
    * joined as they stand. The second part needs at least four characters.
    */
   protected String getHREF( String elementId )
   {       
       Vector v = m_extUtil.splitExternalId( elementId, m_parent.m_szGatewayId );
       String eid = (String)v.elementAt(1);           
       String chk = eid.substring( 0, 4 );
       chk = chk.toLowerCase();
       
       String href;       
       if ( chk.equals( "http" ) )
       {
           href = eid;
       }
       else
       {                        
           String szVRA   = m_parent.m_PHP + m_parent.m_WorkSpace;
       
           int pos = eid.lastIndexOf(":");
           if ( pos >= 0 )
           {               
               String indexId = eid.substring( pos+1 );
               eid = eid.substring( 0, pos );
               szVRA = getVirtualRoot( indexId );               
           }
            
           href = szVRA + eid;
       }
       
       return href;
   }
   
   
   /**
    * Builds an index's root URL from PHP and WORKSPACE values: the index's field values, which
    * default to the parent's, are overridden by index attributes of the same names. PHP gets a
    * trailing slash and WORKSPACE loses one leading slash, so "srv" and "/ws/" join as "srv/ws/".
    * The result is the prefix stripped from URLs to form internal ids.
    */
   protected String getVirtualRoot( String indexId )
   {
       String szPHP = m_parent.m_defs.getExtIndexFieldValue(indexId, "PHP", m_parent.m_PHP);             
       String szWorkSpace = m_parent.m_defs.getExtIndexFieldValue(indexId, "WORKSPACE", m_parent.m_WorkSpace);
    
       szPHP = m_parent.m_defs.getExtIndexAttr(indexId, "PHP", szPHP );       
       szWorkSpace = m_parent.m_defs.getExtIndexAttr(indexId, "WORKSPACE", szWorkSpace );
    
       if ( szPHP.length() > 0 && szPHP.charAt( szPHP.length()-1) != '/' )
       {
           szPHP = szPHP + "/";
       }
    
       if ( szWorkSpace.length() > 0 && szWorkSpace.charAt(0) == '/' )
       {
           szWorkSpace = szWorkSpace.substring(1);
       }
    
       String szVRA = szPHP + szWorkSpace;      
       return szVRA;
   }
}
