/*
 * Builds a DASL search request (a DAV searchrequest XML document) from a transaction's search
 * fields and parameters, then passes it on to the inherited search. handleSearch resolves the
 * index's base URL and workspace and normalizes them. It then picks one of two builders:
 * buildQueryContains when SEARCHMETHOD is "4", otherwise buildQueryLike. Both builders emit the
 * same skeleton of select props, from scope, where, orderby and limit. They differ only in how
 * each search field becomes a where condition. On success the XML and a ';'-separated lowercase
 * column map go into the "httpsql" and "httpcols" parameters before super.handleSearch runs, so
 * the inherited search depends on both being set first.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysTransState;

import java.util.Vector;

/**
 * Description:  A basic search definition. This class builds a DASL
 *               search request for the Http search on the server.
 */
public class extSearchBasic extends extSearch{
  /**
   * The field is set after super() so this value is the one in place once construction ends.
   */
  public extSearchBasic() {
    super();
    m_szWebServer="DASL";
  }

  /**
   * Escapes only &, < and >, enough for element text; & is replaced first so the entities it
   * produces are not escaped again, e.g. "a<b&c" becomes "a&lt;b&amp;c". Null is returned as null.
   */
  static String xmlEscape(String s){
    if(s==null)
      return s;
    return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
  }

  /**
   * Returns EXT_NO_DATA_RECEIVED when the transaction carries no field list and
   * EXT_NO_SEARCHCRITERIA when the list is empty, before any index lookup happens.
   */
  protected int handleSearch(asysTransState ts, asysListMngr lMngr, StringBuffer err){
  	int rCode=extConstant.EXT_NO_DATA_RECEIVED;
    asysParmList d=(asysParmList)ts.m_trans.m_data;
    if(d==null)
      return rCode;
    if(d.count()==0){
      rCode=extConstant.EXT_NO_SEARCHCRITERIA;
      return rCode;
    }
    
    asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
    String indexId=p.getValue("indexid");
    // The converted id is the key for every index lookup here, and both builders convert it the
    // same way.
    indexId=extUtil.convertExternalId(indexId);
    // Each value falls back in layers: index field value, else the instance default, then an index
    // attribute may override that result.
    String szPHP=m_defs.getExtIndexFieldValue(indexId,"PHP",m_PHP);
    String szWorkSpace=m_defs.getExtIndexFieldValue(indexId,"WORKSPACE",m_WorkSpace);
    //If there are additional local attrs
    //This might be already overwritten by getExtIndexFieldValue
    szPHP=m_defs.getExtIndexAttr(indexId,"PHP",szPHP);
    szWorkSpace=m_defs.getExtIndexAttr(indexId,"WORKSPACE",szWorkSpace);
    
    if(szPHP.length()>0 && szPHP.charAt(szPHP.length()-1)!='/')
      szPHP+="/";
    
    if(szWorkSpace.length()>0 && szWorkSpace.charAt(0)=='/')
      szWorkSpace=szWorkSpace.substring(1);
    
    String searchMethod=m_defs.getExtIndexAttr(indexId,"SEARCHMETHOD",m_szSearchMethod);
  
    StringBuffer sbSql=new StringBuffer();
    StringBuffer sbCols=new StringBuffer();
    // Only the exact string "4" selects the contains builder; any other value, including empty,
    // uses the like builder.
    if(searchMethod.equals("4")){//"Contains" search
       rCode=buildQueryContains(ts,szPHP,szWorkSpace,sbSql,sbCols,err);
    }else{//"Like" search
       rCode=buildQueryLike(ts,szPHP,szWorkSpace,sbSql,sbCols,err);
    }
    // A nonzero code is returned unchanged, and err may then hold the column name that failed to
    // map.
    if(rCode==0){
       //Pass the Http sql and sb Cols which parsed from the query into the parm
       p.setValue("httpsql",sbSql.toString());
       p.setValue("httpcols",sbCols.toString());
       rCode=super.handleSearch(ts,lMngr,err);
    }
    return rCode;
  }
  /**
  *  Construct the HTTP search string. SEARCH_RULE is ignored.
  *  Call from handleSearch method.
  */
  protected int buildQueryLike(asysTransState ts,String szPHP,String szWorkSpace,
		  StringBuffer szQry,StringBuffer szColMap,StringBuffer err){
    int rCode=0;
    // The workspace is checked before the base URL, so when both are missing EXT_NO_VRA is the
    // code returned.
    if(szWorkSpace!=null && szWorkSpace.length()>0){
	}else{
	  rCode=extConstant.EXT_NO_VRA;
      return rCode;
	}
    if(szPHP==null || szPHP.length()<=0){
      rCode=extConstant.EXT_NO_PHP;
      return rCode;
    }
    String szSql="";
    asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
    String szIndexId=p.getValue("indexid");
    szIndexId=extUtil.convertExternalId(szIndexId);
    String searchDepth=m_defs.getExtIndexAttr(szIndexId,"SEARCHDEPTH",m_szSearchDepth);
    String casesensitive=m_defs.getExtIndexAttr(szIndexId,"CASESENSITIVE",m_szCaseSensitive);
    //Get the name space from the parm
    String szNameSpace=p.getValue("namespace");
    String szUrl="";        
    szSql="<?xml version=\"1.0\"?>";
    szSql+="<D:searchrequest xmlns:D=\"DAV:\"";
    if(szNameSpace!=null && szNameSpace.length()>0)
      szSql+=" "+szNameSpace;
    szSql+=">";
    szSql+="<D:basicsearch>";
    szSql+="<D:select>";
    szSql+="<D:prop>";
    // Each requested column goes through two lookups, index field map then field map. A null
    // result writes the column into err and stops with EXT_INV_COLUMNNAME; the select is still
    // closed, but every later section is skipped by the rCode checks.
    Vector cols=m_extUtil.parseColList(p.getValue("collist"),true,";");
    for(int i=0;i<cols.size();i++){
    	String fieldmap = m_defs.getExtFieldMap(szIndexId, (String)cols.elementAt(i));
    	String szName=m_defs.getFieldMap(fieldmap);
    	if(szName==null){
    		err.append((String)cols.elementAt(i));
    		rCode=extConstant.EXT_INV_COLUMNNAME;
    		break;
    	}
    	String szT=szName.toLowerCase();
    	// A "dav:" prefix in any case is rewritten to the D: prefix declared on searchrequest,
    	// e.g. "DAV:displayname" becomes "D:displayname".
    	if(szT.startsWith("dav:"))
        szName="D:"+szName.substring(4);
    	szSql+="<"+szName+"/>";
    	int nPos=szName.lastIndexOf("#");
    	if(nPos>=0)
    		szName=szName.substring(0,nPos)+":"+szName.substring(nPos+1);
    	// The column map entry is the lowercased mapped name with its last '#' turned into ':',
    	// e.g. "urn:x#Title" gives "urn:x:title;".
    	nPos=szT.lastIndexOf("#");
    	if(nPos>=0)
    		szT=szT.substring(0,nPos)+":"+szT.substring(nPos+1);
    	szColMap.append(szT);
    	szColMap.append(";");
    }
    // The six standard DAV props are added only when absent from the select so far. The test is
    // made on a lowercased snapshot, so a mapped "DAV:displayname" is not requested twice.
    String szTmp=szSql.toLowerCase();
    if(szTmp.indexOf("d:resourcetype")<0)
      szSql+="<D:resourcetype/>";
    if(szTmp.indexOf("d:iscollection")<0)
     	szSql+="<D:iscollection/>";  
    if(szTmp.indexOf("d:displayname")<0)
      szSql+="<D:displayname/>";
    if(szTmp.indexOf("d:getlastmodified")<0)
      szSql+="<D:getlastmodified/>";
    if(szTmp.indexOf("d:getcontenttype")<0)
      szSql+="<D:getcontenttype/>";
    if(szTmp.indexOf("d:getcontentlength")<0)
      szSql+="<D:getcontentlength/>";

    szSql+="</D:prop></D:select>";

    if(rCode==0){
      // The scope is the normalized base URL plus workspace, and the depth comes from the
      // SEARCHDEPTH attribute or the instance default.
      szSql+="<D:from><D:scope><D:href>"+szPHP+szWorkSpace+"</D:href><D:depth>";
      szSql+=searchDepth;
      szSql+="</D:depth></D:scope></D:from>";
      //Construct the Where clause. 
      asysParmList searchFields=(asysParmList)ts.m_trans.m_data;
      asysParmField fld=null;
      boolean blnWhere=false;
      //check if the where clause is contain "LIKE '%'". We need to remove
      //the those cond
      for(int i=0;i<searchFields.count();i++){
      	fld=(asysParmField)searchFields.get(i);
      	fld.m_colOper=fld.m_colOper.toUpperCase();
      	if(fld.m_colOper.indexOf("LIKE")<0 || !fld.m_value.trim().equals("%")){
      	  blnWhere=true;
          break;
        }
      }
      if(blnWhere){
        Vector v=new Vector();
        // Each field's m_oper joins it to the following field; szOper is a two-slot queue of
        // pending joins, and v holds at most one built expression between steps.
        String[] szOper=new String[2];
        szOper[0]="";
        szOper[1]="";
        szSql+="<D:where>";
        for(int i=0;i<searchFields.count();i++){
          fld=(asysParmField)searchFields.get(i);
          String fieldmap = m_defs.getExtFieldMap(szIndexId, fld.m_col.trim());
          String szName=m_defs.getFieldMap(fieldmap);
          if(szName==null){
            err.append(fld.m_col.trim());
            rCode=extConstant.EXT_INV_COLUMNNAME;
            break;
          }
          // Example with fields A, B, C whose m_oper are "and", "or", "x". A fills slot 0 with
          // "and" and B fills slot 1 with "or". v then holds A and B, which fold into
          // <D:and>AB</D:and> and shift "or" down. C fills slot 1, and the fold gives
          // <D:or><D:and>AB</D:and>C</D:or>; the last field's operator is never used.
          if(szOper[1].length()>0){
            szOper[0]=szOper[1];
            szOper[1]=fld.m_oper;
          }
          else{
            if(szOper[0].length()>0){
              szOper[1]=fld.m_oper;
            }
            else{
              szOper[0]=fld.m_oper;
            }
          }
          // The comparison element comes from getOperator on the column operator, and its
          // casesensitive attribute comes from the CASESENSITIVE setting.
          String szColOper = m_extUtil.getOperator(fld.m_colOper);
          szTmp="<D:"+szColOper+" D:casesensitive=\""+
               casesensitive+"\">";
          
          String szT=szName.toLowerCase(); 
          if(szT.startsWith("dav:"))
          	szName="D:"+szName.substring(4);
          
          szTmp+="<D:prop><"+szName+"/></D:prop>";
          // Only the literal value is escaped; the mapped property name is inserted as it is.
          szTmp+="<D:literal>"+xmlEscape(fld.m_value)+"</D:literal>";
          szTmp+="</D:"+szColOper+">";
          v.addElement(szTmp);
          // Once two expressions are pending, they fold into one element named by the oldest
          // operator, which keeps v at a single entry.
          if(v.size()==2){
            szTmp="<D:"+szOper[0]+">";
            szTmp+=(String)v.elementAt(0)+(String)v.elementAt(1);
            szTmp+="</D:"+szOper[0]+">";
            szOper[0]=szOper[1];
            szOper[1]="";
            v.removeAllElements();
            v.addElement(szTmp);
          }
        }
        szSql+=(v.size()>0?(String)v.elementAt(0):"")+"</D:where>";
      }
      if(rCode==0){
        // The value must start with a nine-character prefix such as "order by "; the rest is split
        // on commas.
        String szOrderBy=p.getValue("orderby");
        //Remove 'order by '
        if(szOrderBy!=null && szOrderBy.length()>0){
          String szName=szOrderBy.substring(9);
          szName=szName.trim();
          Vector vCols=m_extUtil.parseColList(szName,true,",");
          szSql+="<D:orderby>";
          for(int k=0;k<vCols.size();k++){
            szName=(String)vCols.elementAt(k);
            szName=szName.trim(); 
            // A last word of ASC or DESC in any case is stripped off as the direction, e.g. "title
            // desc" sorts title descending. An item with no space, or with another last word,
            // keeps its full text as the name and sorts ascending.
            int pos=szName.lastIndexOf(" ");
            if(pos>0){
              szOrderBy=szName.substring(pos+1);
              szOrderBy=szOrderBy.toUpperCase();
              if(szOrderBy.equals("ASC") || szOrderBy.equals("DESC")){
                szName=szName.substring(0,pos);
                szName=szName.trim();
              }
              else szOrderBy="";//for safe.
            }
            else szOrderBy="";

            String fieldmap = m_defs.getExtFieldMap(szIndexId, szName);
            String szMapped=m_defs.getFieldMap(fieldmap);
            if(szMapped==null){
              err.append(szName);
              rCode=extConstant.EXT_INV_COLUMNNAME;
              break;
            }
            szName=szMapped;
                
            String szT=szName.toLowerCase();
            if(szT.startsWith("dav:"))
            	szName="D:"+szName.substring(4);
         
            // Both an empty direction and ASC emit D:ascending; only DESC emits D:descending.
            if(szOrderBy.equals(""))
              szSql+="<D:order D:casesensitive=\""+
                casesensitive+"\"><D:prop><"+
                szName+"/></D:prop><D:ascending/></D:order>";
            else{
              if(szOrderBy.equals("ASC")){
                szSql+="<D:order D:casesensitive=\""+
                 casesensitive+"\"><D:prop><"+
                  szName+"/></D:prop><D:ascending/></D:order>";
              }
              else{
                szSql+="<D:order D:casesensitive=\""+
                 casesensitive+"\"><D:prop><"+
                  szName+"/></D:prop><D:descending/></D:order>";
              }
            }
          }
          szSql+="</D:orderby>";
        }
        // The limit is the "max" parameter, trimmed, or else the instance default. When the index
        // id is non-null, the MAXRECORD attribute may replace it. A parsed value of zero or less
        // drops D:limit entirely.
        String szMaxRecord=p.getValue("max");
        if(szMaxRecord!=null)
          szMaxRecord=szMaxRecord.trim();
        else
          szMaxRecord=Integer.toString(m_nMaxRecord); //Get the default value
        //get the index specifc attr
        if(szIndexId!=null)
          szMaxRecord=m_defs.getExtIndexAttr(szIndexId,"MAXRECORD",szMaxRecord);
        int nMaxRecord;
        try{
          nMaxRecord=Integer.parseInt(szMaxRecord);
        }catch(Exception e){
          nMaxRecord=m_nMaxRecord;
        }
        
        if(nMaxRecord<=0)
          szMaxRecord=null;
        if(szMaxRecord!=null && szMaxRecord.length()>0)
          szSql+="<D:limit><D:nresults>"+
                 szMaxRecord+"</D:nresults></D:limit>";    
      
        szSql+="</D:basicsearch>";
        szSql+="</D:searchrequest>" ;
        // The request reaches szQry only when every column mapped, but szColMap may already hold
        // entries from before a failure.
        szQry.append(szSql);
      }
    }
    return rCode;
  }

  /**
  *  Construct the HTTP search string using 'contains' conditions.
  *  Call from handleSearch method.
  */
  protected int buildQueryContains(asysTransState ts,String szPHP,String szWorkSpace,
		  StringBuffer szQry,StringBuffer szColMap,StringBuffer err){
    // Same preconditions and order as the like builder: workspace first, then base URL.
    int rCode=0;
    if(szWorkSpace!=null && szWorkSpace.length()>0){
    } else{
	    rCode=extConstant.EXT_NO_VRA;
	    return rCode;
    }
    if(szPHP==null || szPHP.length()<=0){
      rCode=extConstant.EXT_NO_PHP;
      return rCode;
    }
    String szSql="";
    asysParmHashtable p=(asysParmHashtable)ts.m_trans.m_parm;
    String szIndexId=p.getValue("indexid");
    szIndexId=extUtil.convertExternalId(szIndexId);
    String searchDepth=m_defs.getExtIndexAttr(szIndexId,"SEARCHDEPTH",m_szSearchDepth);
    String casesensitive=m_defs.getExtIndexAttr(szIndexId,"CASESENSITIVE",m_szCaseSensitive);
    // SEARCHRULE decides how each field value becomes contains terms below.
    String searchRule=m_defs.getExtIndexAttr(szIndexId,"SEARCHRULE",m_szSearchRule);
    //Get the name space from the parm
    String szNameSpace=p.getValue("namespace");
    String szUrl="";        
    szSql="<?xml version=\"1.0\"?>";
    szSql+="<D:searchrequest xmlns:D=\"DAV:\"";
    if(szNameSpace!=null && szNameSpace.length()>0)
      szSql+=" "+szNameSpace;
    szSql+=">";
    szSql+="<D:basicsearch>";
    szSql+="<D:select>";
    szSql+="<D:prop>";
    Vector cols=m_extUtil.parseColList(p.getValue("collist"),true,";");
    for(int i=0;i<cols.size();i++){
    	String fieldmap = m_defs.getExtFieldMap(szIndexId, (String)cols.elementAt(i));
    	String szName=m_defs.getFieldMap(fieldmap);
    	if(szName==null){
    		err.append((String)cols.elementAt(i));
    		rCode=extConstant.EXT_INV_COLUMNNAME;
    		break;
    	}
      String szT=szName.toLowerCase();    		
    	if(szT.startsWith("dav:"))
        szName="D:"+szName.substring(4);
    	szSql+="<"+szName+"/>";
    	int nPos=szName.lastIndexOf("#");
    	if(nPos>=0)
    		szName=szName.substring(0,nPos)+":"+szName.substring(nPos+1);
    	nPos=szT.lastIndexOf("#");
    	if(nPos>=0)
    		szT=szT.substring(0,nPos)+":"+szT.substring(nPos+1);
    	szColMap.append(szT);
    	szColMap.append(";");
   }
    String szTmp=szSql.toLowerCase();
      
    if(szTmp.indexOf("d:resourcetype")<0)
      szSql+="<D:resourcetype/>";
    if(szTmp.indexOf("d:iscollection")<0)
    	szSql+="<D:iscollection/>";  
    if(szTmp.indexOf("d:displayname")<0)
      szSql+="<D:displayname/>";
    if(szTmp.indexOf("d:getlastmodified")<0)
      szSql+="<D:getlastmodified/>";
    if(szTmp.indexOf("d:getcontenttype")<0)
      szSql+="<D:getcontenttype/>";
    if(szTmp.indexOf("d:getcontentlength")<0)
      szSql+="<D:getcontentlength/>";

    szSql+="</D:prop></D:select>";

      
    if(rCode==0){
      szSql+="<D:from><D:scope><D:href>"+szPHP+szWorkSpace+"</D:href><D:depth>";
      szSql+=searchDepth;
      szSql+="</D:depth></D:scope></D:from>";

      //Construct the Where clause. 
      szSql+="<D:where>";
      asysParmList searchFields=(asysParmList)ts.m_trans.m_data;
      asysParmField fld=null;
      Vector v=new Vector();
      String[] szOper=new String[2];
      szOper[0]="";
      szOper[1]="";
      for(int i=0;i<searchFields.count();i++){
        fld=(asysParmField)searchFields.get(i);
        String fieldmap = m_defs.getExtFieldMap(szIndexId, fld.m_col.trim());
        String szName=m_defs.getFieldMap(fieldmap);
        // The mapped name is only checked for existence; the contains elements built below carry
        // no property and ignore the column operator.
        if(szName==null){
          err.append(fld.m_col.trim());
          rCode=extConstant.EXT_INV_COLUMNNAME;
          break;
        }
        if(szOper[1].length()>0){
          szOper[0]=szOper[1];
          szOper[1]=fld.m_oper;
        }
        else{
          if(szOper[0].length()>0){
            szOper[1]=fld.m_oper;
          }
          else{
            szOper[0]=fld.m_oper;
          }
        }
        szTmp="";
               
        String szFldValue="";
         
        // PHRASE keeps the whole value as one term with each double quote doubled, then escaped,
        // e.g. say "hi" becomes say ""hi"".
        if(searchRule.equalsIgnoreCase("PHRASE")){
          String szFV="";
          for(int j=0;j<fld.m_value.length();j++){
            if(fld.m_value.charAt(j)=='"')
              szFV+="\"\"";
  	        else
              szFV+=String.valueOf(fld.m_value.charAt(j));
          }
          szFldValue=xmlEscape(szFV);
  			  szTmp+="<D:contains>"+szFldValue+"</D:contains>";
          	
        }
        else{
          // Otherwise the value is split on spaces into words. Blank words are removed by walking
          // backwards, so a removal never shifts an index still to be visited.
          Vector vCols=m_extUtil.parseColList(fld.m_value,true," ");
          String szFV="";
          //removed empty Phrase
          for(int k=vCols.size()-1;k>=0;k--){
    		    String szCol=(String)vCols.elementAt(k);
            szCol=szCol.trim();
    			  if(szCol.equals(""))
    				  vCols.removeElementAt(k);
    	    }
          
          // Two or more words are wrapped in D:or, e.g. "red car" gives
          // <D:or><D:contains>red</D:contains><D:contains>car</D:contains></D:or>; a value with no
          // words adds an empty condition.
          if(vCols.size()>1)
            szTmp+="<D:or>";
          for(int k=0;k<vCols.size();k++){
            	szFV="";
            String szCol=(String)vCols.elementAt(k);
            for(int j=0;j<szCol.length();j++){
              if(szCol.charAt(j)=='"')
              szFV+="\"\"";
              else
              szFV+=String.valueOf(szCol.charAt(j));
            }
            szFldValue=xmlEscape(szFV);
            szTmp+="<D:contains>"+szFldValue+"</D:contains>";
          }
          if(vCols.size()>1)
            szTmp+="</D:or>";
        }

          // Same pairwise fold as in the like builder, so the conditions nest left-first with each
          // field's m_oper.
          v.addElement(szTmp);
          if(v.size()==2){
            szTmp="<D:"+szOper[0]+">";
            szTmp+=(String)v.elementAt(0)+(String)v.elementAt(1);
            szTmp+="</D:"+szOper[0]+">";
            szOper[0]=szOper[1];
            szOper[1]="";
            v.removeAllElements();
            v.addElement(szTmp);
          }
      }
      // v is empty only when the first field failed to map, and then rCode already keeps the
      // request out of szQry.
      szSql+=(v.size()>0?(String)v.elementAt(0):"")+"</D:where>";
      

      if(rCode==0){
        // Same ordering rules as the like builder: a nine-character prefix is dropped, and each
        // item may end in ASC or DESC.
        String szOrderBy=p.getValue("orderby");
        //Remove 'order by '
        if(szOrderBy!=null && szOrderBy.length()>0){
          String szName=szOrderBy.substring(9);
          szName=szName.trim();
          Vector vCols=m_extUtil.parseColList(szName,true,",");
          szSql+="<D:orderby>";
          for(int k=0;k<vCols.size();k++){
            szName=(String)vCols.elementAt(k);
            szName=szName.trim(); 
            int pos=szName.lastIndexOf(" ");
            if(pos>0){
              szOrderBy=szName.substring(pos+1);
              szOrderBy=szOrderBy.toUpperCase();
              if(szOrderBy.equals("ASC") || szOrderBy.equals("DESC")){
                szName=szName.substring(0,pos);
                szName=szName.trim();
              }
              else szOrderBy="";//for safe.
            }
            else szOrderBy="";

            
            String fieldmap = m_defs.getExtFieldMap(szIndexId, szName);
            String szMapped=m_defs.getFieldMap(fieldmap);
            if(szMapped==null){
              err.append(szName);
              rCode=extConstant.EXT_INV_COLUMNNAME;
              break;
            }
            szName=szMapped;
                
            String szT=szName.toLowerCase();
            if(szT.startsWith("dav:"))
            	szName="D:"+szName.substring(4);
         
            if(szOrderBy.equals(""))
               szSql+="<D:order D:casesensitive=\""+
                 casesensitive+"\"><D:prop><"+
                 szName+"/></D:prop><D:ascending/></D:order>";
            else{
               if(szOrderBy.equals("ASC")){
                  szSql+="<D:order D:casesensitive=\""+
                   casesensitive+"\"><D:prop><"+
                   szName+"/></D:prop><D:ascending/></D:order>";
               }
               else{
                 szSql+="<D:order D:casesensitive=\""+
                  casesensitive+"\"><D:prop><"+
                  szName+"/></D:prop><D:descending/></D:order>";
               }
            }
          }
          szSql+="</D:orderby>";
        }
        // Same limit rules as the like builder; a value of zero or less omits D:limit.
        String szMaxRecord=p.getValue("max");
        if(szMaxRecord!=null)
          szMaxRecord=szMaxRecord.trim();
        else
          szMaxRecord=Integer.toString(m_nMaxRecord); //Get the default value
        //get the index specifc attr
        if(szIndexId!=null)
          szMaxRecord=m_defs.getExtIndexAttr(szIndexId,"MAXRECORD",szMaxRecord);
        int nMaxRecord;
        try{
          nMaxRecord=Integer.parseInt(szMaxRecord);
        }catch(Exception e){
          nMaxRecord=m_nMaxRecord;
        }
        
        if(nMaxRecord<=0)
          szMaxRecord=null;
        if(szMaxRecord!=null && szMaxRecord.length()>0)
          szSql+="<D:limit><D:nresults>"+
                  szMaxRecord+"</D:nresults></D:limit>";    
      
        szSql+="</D:basicsearch>";
        szSql+="</D:searchrequest>" ;
        
        // Appended only on success, as in the like builder.
        szQry.append(szSql);
      }
    }
    return rCode;
  }
 
}
