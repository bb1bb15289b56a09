package com.melrelix.agents.data.searchext;

import java.util.Hashtable;

/**
 * Holds one WebDAV response element, with its properties keyed by "dav:" names, its status and a
 * description.
 */
public class extElement {

  private String  szElementId;
  private String  szStatus;
  private String  szResponseDesc;
  private int     nStatusCode;
  
  private Hashtable htProps = new Hashtable();

  /*
  ***
  *** Operations to get propertes associated with this Element using the
  *** following names
  ***
  *** dav:iscollection
  *** dav:href
  *** dav:displayname
  *** dav:getcontentlength
  *** dav:getcontenttype
  *** dav:getlastmodified
  *** dav:creationdate
  ***
  *** These values can then be used with the setProp() and getProp() operations.
  */

  public extElement() {
  }//endfunc Constructor

  public void setElementId(String id) {
    szElementId = id;
  }//endfunc setElementId
  public String getElementId() {
    return(szElementId);
  }//endfunc getElementId

  public void setResponseDesc(String rd) {
    szResponseDesc = rd;
  }//endfunc setResponseDesc
  public String getResponseDesc() {
    return(szResponseDesc);
  }//endfunc getResponseDesc

  public String getHREF() {
    // Getters return null when the property was never set.
    return((String)htProps.get("dav:href"));
  }//endfunc getHREF
  public String getDisplayName() {
    return((String)htProps.get("dav:displayname"));
  }//endfunc getDisplayName

  public String getContentLength() {
    return((String)htProps.get("dav:getcontentlength"));
  }//endfunc getContentLength

  public String getContentType() {
    return((String)htProps.get("dav:getcontenttype"));
  }//endfunc getContentType

  public String getLastModifiedDate() {
    return((String)htProps.get("dav:getlastmodified"));
  }//endfunc getLastModifiedDate

  public String getCreationDate() {
    return((String)htProps.get("dav:creationdate"));
  }//endfunc getCreationDate

  public String getEClass() {
    String szColl;

    // An explicit resourcetype wins. Otherwise the value is derived from iscollection.
    szColl = (String)htProps.get("dav:resourcetype");
    if(szColl == null) {
      szColl = (String)htProps.get("dav:iscollection");
      if(szColl != null) {
        // Only "1" means a collection. Any other iscollection value gives null.
        if(szColl.equals("1"))
          szColl = "collection";
        else
          szColl = null;
      }
    }

    return(szColl);
  }//endfunc getEClass

  public void setStatus(String status) {
    szStatus = status;
  }//endfunc setStatus
  public String getStatus() {
    return(szStatus);
  }//endfunc getStatus

  public void setStatusCode(int nSCode) {
    nStatusCode = nSCode;
  }//endfunc setStatusCode
  public int getStatusCode() {
    return(nStatusCode);
  }//endfunc getStatusCode

  public void setProp(String propName, String propValue) {
    // Null names or values are ignored, because a Hashtable cannot store null.
    if((propName != null) && (propValue != null))
      htProps.put(propName, propValue);
  }//endfunc setProp
  public String getProp(String propName) {
    if(propName != null)
      return((String)htProps.get(propName));
    return(null);
  }//endfunc getProp

  public Hashtable getProps() {
    // Returns the live table, so changes by the caller alter this element.
    return(htProps);
  }//endfunc getProps

  public extElement makeClone() {
    extElement elem;

    elem = new extElement();
    // Only the id and a shallow copy of the properties are carried over. Status, status code and
    // description start unset in the clone.
    elem.szElementId = szElementId;
    elem.htProps = (Hashtable)htProps.clone();

    return(elem);
  }//endfunc makeClone

}// endclass extElement
