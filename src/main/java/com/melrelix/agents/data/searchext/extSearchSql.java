/*
 * Builds WebDAV SEARCH requests whose body is an SQL query wrapped in XML, and reads workspace
 * profile schemas to define index fields. handleSearch resolves the server prefix, workspace path,
 * row limit and search method for the requested index. It then picks one of three query builders
 * and passes the finished query and column map to the inherited search through the request's
 * parameter table. Each builder produces the same shape: a SELECT list from "collist" with
 * required DAV columns appended, a SCOPE over prefix plus workspace, an optional WHERE built from
 * the transaction's search fields, and an optional ORDER BY. The profile handlers send SEARCH
 * requests through the inherited request method, read each answer back from ts.m_resData, and
 * handleIndexAutoMap turns the resulting property rows into field maps and index fields.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;

import java.util.Hashtable;
import java.util.Vector;

/** 
 * This class handles the SQL search for a External Search.
 * A sql query is generated and passed to the WebDAV server
 * configured for the repository.<p>
 */
public class extSearchSql extends extSearch {

	public extSearchSql ()
	{
		m_szWebServer = "SHAREPOINT";
	}

	@Override
	protected int handleSearch(asysTransState ts, asysListMngr lMngr, StringBuffer err) {

		// The search criteria arrive as the transaction data list; the builders loop over it
		// without their own null check, so both early returns here guard them.
		asysParmList d = (asysParmList) ts.m_trans.m_data;
		if(d==null) {
			return extConstant.EXT_NO_DATA_RECEIVED;
		}
		if(d.count()==0) {
			return extConstant.EXT_NO_SEARCHCRITERIA;
		}


		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String indexId = p.getValue("indexid");		
		indexId = extUtil.convertExternalId(indexId);

		// Index-level settings resolve in two steps: the index field value supplies a default
		// (falling back to this instance's field), then an index attribute of the same name
		// overrides it.
		String szPHP = m_defs.getExtIndexFieldValue(indexId, "PHP", m_PHP);
		String szWorkSpace = m_defs.getExtIndexFieldValue(indexId, "WORKSPACE", m_WorkSpace);
		szPHP = m_defs.getExtIndexAttr(indexId, "PHP", szPHP );
		szWorkSpace = m_defs.getExtIndexAttr(indexId, "WORKSPACE", szWorkSpace );
		if(szPHP.length()>0) {
			if(szPHP.charAt(szPHP.length()-1)!='/'){
				szPHP += "/";
			}
		}
		if(szWorkSpace.length()>0) {
			if(szWorkSpace.charAt(0)=='/') {
				szWorkSpace = szWorkSpace.substring(1);
			}
		}
		// Selects the builder below: "1" plain property comparisons, "2" CONTAINS, "3" FREETEXT;
		// any other value falls back to the plain builder.
		String searchMethod = m_defs.getExtIndexAttr(indexId, "SEARCHMETHOD", m_szSearchMethod );


		// Row limit precedence is the index attribute MAXRECORD, then the request's "max" value,
		// then m_nMaxRecord; the MAXRECORD lookup only runs when an index id was resolved.
		String szMaxRecord = p.getValue("max");
		if(szMaxRecord!=null) {
			szMaxRecord = szMaxRecord.trim();
		} else {
			szMaxRecord = Integer.toString(m_nMaxRecord);
		}
		if (indexId!=null) {
			szMaxRecord = m_defs.getExtIndexAttr(indexId, "MAXRECORD", szMaxRecord );
		}
		int nMaxRecord;
		try {
			nMaxRecord = Integer.parseInt(szMaxRecord);
		} catch(Exception e) {
			nMaxRecord = m_nMaxRecord;
		}
		// A limit of zero or less sets no header at all, e.g. max "50" yields the header value
		// "MS-SEARCH-MAXROWS:50" while max "0" yields none.
		if(nMaxRecord<=0) {
			szMaxRecord = null;
		}

		
		if(szMaxRecord!=null && szMaxRecord.length()>0) {
			String szValue = "MS-SEARCH-MAXROWS:"+szMaxRecord;
			p.setValue("httpheader", szValue);
		}
		// sbSql receives the whole XML request body and sbCols the semicolon-separated result
		// column keys; the builders append to them only when they return 0.
		StringBuffer sbSql = new StringBuffer();
		StringBuffer sbCols = new StringBuffer();
		int rCode=0;

		if(searchMethod.equals("1")) {
			rCode = buildQuery_nonfulltext(ts, szPHP, szWorkSpace, sbSql, sbCols, err);
		} else if(searchMethod.equals("2")) {
			rCode = buildQuery_fulltext_contains(ts, szPHP, szWorkSpace, sbSql, sbCols, err);
		} else if(searchMethod.equals("3")) {
			rCode = buildQuery_fulltext_freetext(ts, szPHP, szWorkSpace, sbSql, sbCols, err);
		} else {
			//default
			rCode = buildQuery_nonfulltext(ts, szPHP, szWorkSpace, sbSql, sbCols, err);
		}
		// The query and column map reach the inherited search through the parameter table, so they
		// must be stored before super.handleSearch runs; a nonzero builder code is returned
		// without sending anything.
		if(rCode==0){
			p.setValue("httpsql", sbSql.toString());
			p.setValue("httpcols", sbCols.toString());

			rCode = super.handleSearch(ts, lMngr, err);

		}
		return rCode;
	}


	//////////////////////////////////////////////////////////////////////////////////////////
	// These methods build the WebDAV SQL search request.
	//////////////////////////////////////////////////////////////////////////////////////////

	protected int buildQuery_fulltext_contains(
			asysTransState ts, 
			String szPHP, String szWorkSpace , 
			StringBuffer szQry, 
			StringBuffer szColMap, 
			StringBuffer err)  {
		
		// Produces a CONTAINS query for the first text field; returns 0 with the body appended to
		// szQry, or an extConstant code with a message or the offending column name in err. The
		// workspace is checked before the prefix, and both must be non-empty.
		int rCode=0;

		if(szWorkSpace == null || szWorkSpace.length() <=0 ) {
			err.append("No virtual root specified");
			return extConstant.EXT_NO_VRA;
		}
		if(szPHP == null || szPHP.length() <=0 ) {
			err.append("No Protocol/Host Name/Port Number specified");
			return extConstant.EXT_NO_PHP;
		}

		String szSql="";
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String szIndexId = p.getValue("indexid");
		szIndexId = extUtil.convertExternalId(szIndexId);

		// Per-index attributes with instance defaults: SEARCHDEPTH "1" means a shallow scope,
		// ALLCOLUMNS "0" searches the mapped column instead of "ALL", and SEARCHRULE picks phrase,
		// FORMSOF or plain word matching.
		String searchDepth = m_defs.getExtIndexAttr(szIndexId, "SEARCHDEPTH", m_szSearchDepth );
		String searchRule = m_defs.getExtIndexAttr(szIndexId, "SEARCHRULE", m_szSearchRule );
		String allColumns = m_defs.getExtIndexAttr(szIndexId, "ALLCOLUMNS", m_szAllColumns );
		String formsOf = m_defs.getExtIndexAttr(szIndexId, "FORMSOF", m_szFormsOf );
		String szUrl ="";


		szSql = "<?xml version=\"1.0\"?>";
		szSql += "<D:searchrequest xmlns:D=\"DAV:\">";
		szSql += "<D:sql>";
		szSql += "SELECT ";

		//columns
		Vector cols=m_extUtil.parseColList(p.getValue("collist"), true, ";");
		// Each requested column is resolved through the index's field map to a schema name; an
		// unmapped column stops the loop with EXT_INV_COLUMNNAME and that column name in err.
		for(int i=0; i<cols.size(); i++) {
			if(i>0) {
				szSql +=",";
			}
			String fieldmap = m_defs.getExtFieldMap(szIndexId, (String)cols.elementAt(i));

			String szName = m_defs.getFieldMap(fieldmap);
			int nFieldType = m_defs.getExtFieldType(szIndexId, (String)cols.elementAt(i) );

			if (szName==null) {
				err.append((String)cols.elementAt(i));
				rCode = extConstant.EXT_INV_COLUMNNAME;
				break;
			}
			// The column map key is the lowercased schema name with its last '#' turned into ':',
			// e.g. "ns#Title" becomes "ns:title", the same form the profile handlers pass to
			// extElement.getProp.
			String szT = szName.toLowerCase();
			szName = getRealName(nFieldType, szName);
			szSql += szName;

			int nPos = szT.lastIndexOf("#");
			if(nPos>=0) {
				szT = szT.substring(0,nPos) + ":" + szT.substring(nPos+1);
			}
			szColMap.append( szT );
			szColMap.append( ";" );
		}
		// The DAV properties needed for every result are appended unless already selected; the
		// test is a case-insensitive substring search over the whole SELECT text built so far.
		String szTmp = szSql.toLowerCase();
		if(szTmp.indexOf("dav:iscollection")<0) {
			szSql += ",cast(\"DAV:iscollection\" as \"boolean\")";
		}
		if(szTmp.indexOf("dav:resourcetype")<0) {
			szSql += ",\"DAV:resourcetype\"";
		}
		if(szTmp.indexOf("dav:displayname")<0) {
			szSql += ",\"DAV:displayname\"";
		}
		if(szTmp.indexOf("dav:getlastmodified")<0) {
			szSql += ",\"DAV:getlastmodified\"";
		}
		if(szTmp.indexOf("dav:getcontenttype")<0) {
			szSql += ",\"DAV:getcontenttype\"";
		}
		if(szTmp.indexOf("dav:getcontentlength")<0) {
			szSql += ",\"DAV:getcontentlength\"";
		}


		if(rCode==0) {
			szSql += " FROM SCOPE('";
			if(searchDepth.equals("1")){
				szSql += "shallow";
			} else {
				szSql += "deep";
			}
			szSql += " traversal of \"" + szPHP + szWorkSpace + "\"')";

			asysParmList searchFields = (asysParmList)ts.m_trans.m_data;
			asysParmField fld = null;
			boolean blnWhere = false;
			//check for where clause
			for(int i=0; i<searchFields.count(); i++) {
				fld = (asysParmField) searchFields.get(i);
				int nFieldType = m_defs.getExtFieldType(szIndexId, fld.m_col.trim() );
				if(nFieldType == 0 ) {
					fld.m_colOper = fld.m_colOper.toUpperCase();
					if( fld.m_colOper.indexOf("LIKE")>=0 && fld.m_value.trim().equals("%") ) {
						continue;
					} else {
						blnWhere =true;
						break;
					}
				}
			}
			if(blnWhere){
				szSql += " WHERE CONTAINS ( ";
				boolean blnFirstOne = true;
				for(int i=0; i<searchFields.count(); i++) {
					fld = (asysParmField) searchFields.get(i);
					int nFieldType = m_defs.getExtFieldType(szIndexId, fld.m_col.trim() );
					if(nFieldType!=0) {
						continue;
					}
					fld.m_colOper = fld.m_colOper.toUpperCase();
					String fieldmap = m_defs.getExtFieldMap(szIndexId, fld.m_col.trim());
					if(!blnFirstOne) {
						szSql += " " + fld.m_oper + " ";
						blnFirstOne = false;
					}
					String szName = m_defs.getFieldMap(fieldmap);
					if (szName==null) {		//error
						err.append(fld.m_col.trim());
						rCode = extConstant.EXT_INV_COLUMNNAME;
						break;
					}

					// With ALLCOLUMNS "0" the search is restricted to the mapped column; any other
					// value searches all columns.
					if(allColumns.equalsIgnoreCase("0")) {
						szSql += "\"" + szName + "\" , ' ";
					} else {
						szSql += "\"ALL\" , ' ";
					}

					String szFldValue="";
					// In PHRASE mode the whole value becomes one quoted term: double quotes are
					// doubled for the inner string, single quotes are doubled for the enclosing
					// SQL literal, and '%' becomes the '*' wildcard, e.g. it's 50% becomes "it''s
					// 50*".
					if(searchRule.equalsIgnoreCase("PHRASE")) {
						for(int j=0; j<fld.m_value.length(); j++) {
							if( fld.m_value.charAt(j)=='\"' ) {
								szFldValue +="\"\"";
							} else if( fld.m_value.charAt(j)=='\'' ) {
								szFldValue +="''";
							} else if( fld.m_value.charAt(j)=='%' ) {
								szFldValue +="*";
							} else {
								szFldValue += String.valueOf(fld.m_value.charAt(j));
							}
						}
						szSql += "\"" + szFldValue + "\"";

					} else {		//multiple
						// Otherwise the value is split on spaces and empty pieces are removed,
						// walking backwards so a removal never shifts an unvisited index. Each
						// word gets the same escaping and the words are joined with OR, e.g. "run
						// fast" under FORMSOF gives FORMSOF ( f , "run" ) OR FORMSOF ( f , "fast"
						// ), where f is the FORMSOF attribute.
						Vector vCols=m_extUtil.parseColList(fld.m_value, true, " ");
						//remove the entry which is empty
						for(int k=vCols.size()-1; k>=0; k--) {
							String szCol=(String)vCols.elementAt(k);
							szCol = szCol.trim();
							if(szCol.equals("")) {
								vCols.removeElementAt(k);
							}
						}
						for(int k=0; k<vCols.size(); k++) {
							szFldValue = "";
							if(k!=0) {
								szSql += " OR ";
							}
							String szCol=(String)vCols.elementAt(k);
							for(int j=0; j<szCol.length(); j++) {
								if( szCol.charAt(j)=='\"' ) {
									szFldValue +="\"\"";
								} else if( szCol.charAt(j)=='\'' ) {
									szFldValue +="''";
								} else if( szCol.charAt(j)=='%' ) {
									szFldValue +="*";
								} else {
									szFldValue += String.valueOf(szCol.charAt(j));
								}
							}
							if(searchRule.equalsIgnoreCase("FORMSOF")) {
								szSql += "FORMSOF ( " + formsOf + " , \"" + szFldValue + "\" )";
							} else {
								szSql += "\"" + szFldValue + "\"";
							}
						}
					}
					// only the first text field is used for CONTAINS
					break;
				}

				// Closes the quoted search condition and the CONTAINS call opened above.
				szSql += " ')";

			}
			if(rCode==0) {
				// The "orderby" value loses its first nine characters and is split on commas. Each
				// item may end in ASC or DESC; any other trailing word stays part of the name, and
				// a missing direction defaults to ASC. Names go through the same field map as the
				// columns.
				String szOrderBy=p.getValue("orderby");
				if(szOrderBy!=null && szOrderBy.length()>0) {
					String szName = szOrderBy.substring(9);
					szName=szName.trim();
					Vector vCols=m_extUtil.parseColList(szName, true, ",");

					szSql += " ORDER BY ";
					for(int k=0; k<vCols.size(); k++) {
						if(k!=0) {
							szSql += ", ";
						}
						szName = (String)vCols.elementAt(k);
						szName =szName.trim();
						int pos = szName.lastIndexOf(" ");
						if(pos>0) {
							szOrderBy = szName.substring(pos+1);
							szOrderBy = szOrderBy.toUpperCase();
							if( !szOrderBy.equals("ASC") && !szOrderBy.equals("DESC") ) {
								szOrderBy ="";
							} else {
								szName = szName.substring(0, pos);
								szName =szName.trim();
							}
						} else {
							szOrderBy = "";
						}

						String fieldmap = m_defs.getExtFieldMap(szIndexId, szName);
						String szMapped = m_defs.getFieldMap(fieldmap);
						if (szMapped==null) {		//error
							err.append(szName);
							rCode = extConstant.EXT_INV_COLUMNNAME;

							break;
						}
						szName = szMapped;
						if( szOrderBy.equals("") ) {
							szSql += "\"" + szName + "\" ASC";
						} else {
							szSql += "\"" + szName + "\"" + szOrderBy;
						}
					}
				}

				// The closing tags and the append to szQry happen only when no error was raised,
				// so szQry stays untouched on failure.
				szSql += "</D:sql>";
				szSql += "</D:searchrequest>";
				szQry.append(szSql);
			}
		}
		return rCode;

	}



	protected int buildQuery_fulltext_freetext(
			asysTransState ts, 
			String szPHP, String szWorkSpace , 
			StringBuffer szQry, 
			StringBuffer szColMap, 
			StringBuffer err)  {
		
		// Produces a FREETEXT query with one FREETEXT term for each text field that has a usable
		// value, joined by that field's logical operator. Preconditions, error codes and the
		// SELECT, SCOPE and ORDER BY parts match the CONTAINS builder.
		int rCode=0;

		if(szWorkSpace == null || szWorkSpace.length() <=0 ) {
			err.append("No virtual root specified");
			return extConstant.EXT_NO_VRA;
		}

		if(szPHP == null || szPHP.length() <=0 ) {
			err.append("No Protocol/Host Name/Port Number specified");
			return extConstant.EXT_NO_PHP;
		}

		String szSql="";
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String szIndexId = p.getValue("indexid");
		szIndexId = extUtil.convertExternalId(szIndexId);

		String searchDepth = m_defs.getExtIndexAttr(szIndexId, "SEARCHDEPTH", m_szSearchDepth );
		String searchRule = m_defs.getExtIndexAttr(szIndexId, "SEARCHRULE", m_szSearchRule );
		String allColumns = m_defs.getExtIndexAttr(szIndexId, "ALLCOLUMNS", m_szAllColumns );
		String szUrl ="";


		szSql = "<?xml version=\"1.0\"?>";
		szSql += "<D:searchrequest xmlns:D=\"DAV:\">";
		szSql += "<D:sql>";
		szSql += "SELECT ";

		//columns
		Vector cols=m_extUtil.parseColList(p.getValue("collist"), true, ";");
		for(int i=0; i<cols.size(); i++) {
			if(i>0) {
				szSql +=",";
			}
			String fieldmap = m_defs.getExtFieldMap(szIndexId, (String)cols.elementAt(i));

			String szName = m_defs.getFieldMap(fieldmap);
			int nFieldType = m_defs.getExtFieldType(szIndexId, (String)cols.elementAt(i) );

			if (szName==null) {
				err.append((String)cols.elementAt(i));
				rCode = extConstant.EXT_INV_COLUMNNAME;
				break;
			}
			String szT = szName.toLowerCase();
			szName = getRealName(nFieldType, szName);
			szSql += szName;

			int nPos = szT.lastIndexOf("#");
			if(nPos>=0) {
				szT = szT.substring(0,nPos) + ":" + szT.substring(nPos+1);
			}
			szColMap.append( szT );
			szColMap.append( ";" );
		}
		String szTmp = szSql.toLowerCase();
		if(szTmp.indexOf("dav:iscollection")<0) {
			szSql += ",cast(\"DAV:iscollection\" as \"boolean\")";
		}
		if(szTmp.indexOf("dav:resourcetype")<0) {
			szSql += ",\"DAV:resourcetype\"";
		}
		if(szTmp.indexOf("dav:displayname")<0) {
			szSql += ",\"DAV:displayname\"";
		}
		if(szTmp.indexOf("dav:getlastmodified")<0) {
			szSql += ",\"DAV:getlastmodified\"";
		}
		if(szTmp.indexOf("dav:getcontenttype")<0) {
			szSql += ",\"DAV:getcontenttype\"";
		}
		if(szTmp.indexOf("dav:getcontentlength")<0) {
			szSql += ",\"DAV:getcontentlength\"";
		}


		if(rCode==0) {
			szSql += " FROM SCOPE('";
			if(searchDepth.equals("1")){
				szSql += "shallow";
			} else {
				szSql += "deep";
			}
			szSql += " traversal of \"" + szPHP + szWorkSpace + "\"')";

			asysParmList searchFields = (asysParmList)ts.m_trans.m_data;
			asysParmField fld = null;
			boolean blnWhere = false;
			//check for where clause
			for(int i=0; i<searchFields.count(); i++) {
				fld = (asysParmField) searchFields.get(i);
				int nFieldType = m_defs.getExtFieldType(szIndexId, fld.m_col.trim() );
				if(nFieldType == 0 ) {
					fld.m_colOper = fld.m_colOper.toUpperCase();
					if( fld.m_colOper.indexOf("LIKE")>=0 && fld.m_value.trim().equals("%") ) {
						continue;
					} else {
						blnWhere =true;
						break;
					}
				}
			}

			//where clause.
			String szOrigSql = szSql;
			// szOrigSql holds the query as it was before " WHERE"; if every text field ends up
			// with an empty value, it is restored so no empty WHERE is sent.
			if(blnWhere){
				szSql += " WHERE";
				boolean blnOk=false;
				for(int i=0; i<searchFields.count(); i++) {
					fld = (asysParmField) searchFields.get(i);
					int nFieldType = m_defs.getExtFieldType(szIndexId, fld.m_col.trim() );
					if(nFieldType!=0) {
						continue;
					}
					fld.m_colOper = fld.m_colOper.toUpperCase();
					String fieldmap = m_defs.getExtFieldMap(szIndexId, fld.m_col.trim());

					String szName = m_defs.getFieldMap(fieldmap);
					if (szName==null) {		//error
						err.append(fld.m_col.trim());
						rCode = extConstant.EXT_INV_COLUMNNAME;
						break;
					}

					String szFldValue="";
					// The value is cut at the first '%' after position 0, a leading '%' is
					// skipped, and a value of "%" alone yields nothing, e.g. "%report%2023" gives
					// "report". Single quotes are doubled for the SQL literal.
					for(int j=0; j<fld.m_value.length() && !fld.m_value.equals("%"); j++) {
						if( fld.m_value.charAt(j)=='\'' ) {
							szFldValue +="''";
						} else if( fld.m_value.charAt(j)=='%' ) {
							if( j==0 ) {
								continue;	//exclude the first %
							}
							break;
						} else {
							szFldValue += String.valueOf(fld.m_value.charAt(j));
						}
					}
					// Fields with an empty result are skipped; from the second emitted term on,
					// the field's m_oper must be AND, OR, AND NOT or OR NOT, otherwise
					// EXT_INV_COLUMNNAME is returned.
					if(!szFldValue.equals("")){
						if(blnOk){
							if(!isLogicalOperator(fld.m_oper)) {
								err.append(fld.m_col.trim());
								rCode = extConstant.EXT_INV_COLUMNNAME;
								break;
							}
							szSql += " " + fld.m_oper + " ";
						}
						szSql += " FREETEXT ( ";

						if(allColumns.equalsIgnoreCase("0")) {
							szSql += "\"" + szName + "\",'";
						} else {
							szSql += "\"ALL\",'";
						}

						// PHRASE wraps the text in double quotes inside the literal so it is
						// matched as one phrase; the other rules pass the words bare.
						if(searchRule.equalsIgnoreCase("PHRASE")) {
							szSql += " \"" + szFldValue+ "\" ' )";
						} else {
							szSql += szFldValue + "' )";
						}
						blnOk=true;
					}
				}


				if(blnOk==false) {
					szSql = szOrigSql;
				}
			}
			if(rCode==0) {
				String szOrderBy=p.getValue("orderby");
				if(szOrderBy!=null && szOrderBy.length()>0) {
					String szName = szOrderBy.substring(9);
					szName=szName.trim();
					Vector vCols=m_extUtil.parseColList(szName, true, ",");		

					szSql += " ORDER BY ";
					for(int k=0; k<vCols.size(); k++) {
						if(k!=0) {
							szSql += ", ";
						}
						szName = (String)vCols.elementAt(k);					
						szName=szName.trim();
						int pos = szName.lastIndexOf(" ");
						if(pos>0) {
							szOrderBy = szName.substring(pos+1);
							szOrderBy = szOrderBy.toUpperCase();
							if( !szOrderBy.equals("ASC") && !szOrderBy.equals("DESC") ) {
								szOrderBy ="";
							} else {
								szName = szName.substring(0, pos);
								szName = szName.trim();								
							}
						} else {
							szOrderBy = "";
						}
	
						String fieldmap = m_defs.getExtFieldMap(szIndexId, szName);
						String szMapped = m_defs.getFieldMap(fieldmap);
						if (szMapped==null) {		//error
							err.append(szName);
							rCode = extConstant.EXT_INV_COLUMNNAME;
							break;
						}
						szName = szMapped;
						if( szOrderBy.equals("") ) {
							szSql += "\"" + szName + "\" ASC";
						} else {
							szSql += "\"" + szName + "\"" + szOrderBy;
						}
					}
				}

				szSql += "</D:sql>";
				szSql += "</D:searchrequest>";
				szQry.append(szSql);
			}
		}
		return rCode;
	}


	protected int buildQuery_nonfulltext(
			asysTransState ts, 
			String szPHP, String szWorkSpace , 
			StringBuffer szQry, 
			StringBuffer szColMap, 
			StringBuffer err)  {
		

		// Produces a property-comparison query over every search field, not only text fields. The
		// field type decides quoting and the allowed operators, and each datetime field becomes a
		// relative-time condition.
		int rCode=0;

		if(szWorkSpace == null || szWorkSpace.length() <=0 ) {
			err.append("No virtual root specified");
			return extConstant.EXT_NO_VRA;
		}

		if(szPHP == null || szPHP.length() <=0 ) {
			err.append("No Protocol/Host Name/Port Number specified");
			return extConstant.EXT_NO_PHP;
		}

		String szSql="";
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String szIndexId = p.getValue("indexid");
		szIndexId = extUtil.convertExternalId(szIndexId);

		String searchDepth = m_defs.getExtIndexAttr(szIndexId, "SEARCHDEPTH", m_szSearchDepth );
		String szUrl ="";


		szSql = "<?xml version=\"1.0\"?>";
		szSql += "<D:searchrequest xmlns:D=\"DAV:\">";
		szSql += "<D:sql>";
		szSql += "SELECT ";

		//columns
		Vector cols=m_extUtil.parseColList(p.getValue("collist"), true, ";");
		for(int i=0; i<cols.size(); i++) {
			if(i>0) {
				szSql +=",";
			}
			String fieldmap = m_defs.getExtFieldMap(szIndexId, (String)cols.elementAt(i));
			int nFieldType = m_defs.getExtFieldType(szIndexId, (String)cols.elementAt(i) );


			String szName = m_defs.getFieldMap(fieldmap);

			if (szName==null) {
				err.append((String)cols.elementAt(i));
				rCode = extConstant.EXT_INV_COLUMNNAME;
				break;
			}
			String szT = szName.toLowerCase();
			szName = getRealName(nFieldType, szName);
			szSql += szName;

			int nPos = szT.lastIndexOf("#");
			if(nPos>=0) {
				szT = szT.substring(0,nPos) + ":" + szT.substring(nPos+1);
			}
			szColMap.append( szT );
			szColMap.append( ";" );
		}
		String szTmp = szSql.toLowerCase();
		if(szTmp.indexOf("dav:iscollection")<0) {
			szSql += ",cast(\"DAV:iscollection\" as \"boolean\")";
		}
		if(szTmp.indexOf("dav:resourcetype")<0) {
			szSql += ",\"DAV:resourcetype\"";
		}
		if(szTmp.indexOf("dav:displayname")<0) {
			szSql += ",\"DAV:displayname\"";
		}
		if(szTmp.indexOf("dav:getlastmodified")<0) {
			szSql += ",\"DAV:getlastmodified\"";
		}
		if(szTmp.indexOf("dav:getcontenttype")<0) {
			szSql += ",\"DAV:getcontenttype\"";
		}
		if(szTmp.indexOf("dav:getcontentlength")<0) {
			szSql += ",\"DAV:getcontentlength\"";
		}


		if(rCode==0) {
			asysParmList searchFields = (asysParmList)ts.m_trans.m_data;
			asysParmField fld = null;
			boolean blnWhere = false;
			//check for where clause
			for(int i=0; i<searchFields.count(); i++) {
				fld = (asysParmField) searchFields.get(i);
				fld.m_colOper = fld.m_colOper.toUpperCase();
				if( fld.m_colOper.indexOf("LIKE")<0 || !fld.m_value.trim().equals("%") ) {
					blnWhere =true;
				}
				int nFieldType = m_defs.getExtFieldType(szIndexId, fld.m_col.trim() );
				if(nFieldType==2) {		//datetime
					searchDepth = "infinity";
				}

			}

			szSql += " FROM SCOPE('";
			if(searchDepth.equals("1")){
				szSql += "shallow";
			} else {
				szSql += "deep";
			}
			szSql += " traversal of \"" + szPHP + szWorkSpace + "\"')";


			if(blnWhere){
				szSql += " WHERE ";
				// The connector is validated and inserted before fld moves on, so each field's
				// m_oper joins it to the following field, e.g. A (m_oper AND) then B gives A AND
				// B.
				for(int i=0; i<searchFields.count(); i++) {
					if(i!=0) {
						if(!isLogicalOperator(fld.m_oper)) {
							err.append(fld.m_col.trim());
							rCode = extConstant.EXT_INV_COLUMNNAME;
							break;
						}
						szSql += " " + fld.m_oper + " ";
					}
					fld = (asysParmField) searchFields.get(i);
					fld.m_colOper = fld.m_colOper.toUpperCase();
					String fieldmap = m_defs.getExtFieldMap(szIndexId, fld.m_col.trim());
					int nFieldType = m_defs.getExtFieldType(szIndexId, fld.m_col.trim() );
					String szName = m_defs.getFieldMap(fieldmap);
					if (szName==null) {		//error
						err.append(fld.m_col.trim());
						rCode = extConstant.EXT_INV_COLUMNNAME;
						break;
					}

					String szFldValue="";
					if(nFieldType==2) {
						// parseDateField returns null or a comma-separated "number,unit,..."
						// string. Null gives a condition on the last second; otherwise e.g.
						// "7,unit,rest" gives DateAdd( unit, -7, GetGMTDate() ). Both forms
						// exclude the category folder content classes.
						szFldValue = extUtil.parseDateField(fld.m_value, " ", true);

						if(szFldValue==null) {
							szSql +="\"" + szName + "\" >= DateAdd( SECOND, -1, GetGMTDate() ) AND NOT (\"DAV:contentclass\" = 'urn:content-classes:categoryfolder') AND NOT (\"DAV:contentclass\" = 'urn:content-classes:rootcategoryfolder')";
						} else {			//number,time unit,...
							int pos = szFldValue.indexOf(",");
							String szNum = szFldValue.substring(0, pos);
							szFldValue = szFldValue.substring(pos+1);
							pos = szFldValue.indexOf(",");
							String szTimtUnit = szFldValue.substring(0, pos);
							szFldValue = szFldValue.substring(pos+1);
							szSql +="\"" + szName + "\" >= DateAdd( " + szTimtUnit + ", -" + szNum + ", GetGMTDate() ) AND NOT (\"DAV:contentclass\" = 'urn:content-classes:categoryfolder') AND NOT (\"DAV:contentclass\" = 'urn:content-classes:rootcategoryfolder')";
						}
					} else {
						// The operator must be a listed comparison; for integer (1) and boolean
						// (3) fields, a non-LIKE comparison also needs a literal value, because
						// these values are written unquoted.
						if( !isComparisonOperator(fld.m_colOper)
								|| ((nFieldType==1||nFieldType==3) && fld.m_colOper.indexOf("LIKE")<0 && !isLiteralValue(nFieldType, fld.m_value)) ) {
							err.append(fld.m_col.trim());
							rCode = extConstant.EXT_INV_COLUMNNAME;
							break;
						}
						// In LIKE patterns '_' becomes "[_]" so it matches literally instead of as
						// the single-character wildcard; single quotes are doubled in every case.
						for(int j=0; j<fld.m_value.length(); j++) {
							if( fld.m_value.charAt(j)=='_' && fld.m_colOper.indexOf("LIKE")>=0 ) {
								szFldValue +="[_]";
							} else if( fld.m_value.charAt(j)=='\'' ) {
								szFldValue +="''";
							} else {
								szFldValue += String.valueOf(fld.m_value.charAt(j));
							}
						}

						// Integer and boolean values are emitted bare, e.g. "n" > 42, while other
						// types go in single quotes; LIKE is accepted only for text fields.
						if(fld.m_colOper.indexOf("LIKE")<0) {		//normal
							if(nFieldType==1||nFieldType==3) {		//integer or boolean, not quoted
								szSql +="\"" + szName + "\" " + fld.m_colOper + " " + szFldValue;
							} else {
								szSql +="\"" + szName + "\" " + fld.m_colOper + " '" + szFldValue + "'";
							}
						} else {	//like
							if(nFieldType==0) {		//only string can use like. Integer can't use like	
							szSql +="\"" + szName + "\" " + fld.m_colOper + " '" + szFldValue + "'";
							} else {
								err.append(fld.m_col.trim());
								rCode = extConstant.EXT_INV_COLUMNNAME;
								break;
							}
						} 
					}
				}
			}
			if(rCode==0) {
				String szOrderBy=p.getValue("orderby");
				if(szOrderBy!=null && szOrderBy.length()>0) {
					String szName = szOrderBy.substring(9);
					szName=szName.trim();
					Vector vCols=m_extUtil.parseColList(szName, true, ",");

					szSql += " ORDER BY ";
					for(int k=0; k<vCols.size(); k++) {
						if(k!=0) {
							szSql += ", ";
						}
						szName = (String)vCols.elementAt(k);
						szName =szName.trim();
						int pos = szName.lastIndexOf(" ");
						if(pos>0) {
							szOrderBy = szName.substring(pos+1);
							szOrderBy = szOrderBy.toUpperCase();
							if( !szOrderBy.equals("ASC") && !szOrderBy.equals("DESC") ) {
								szOrderBy ="";
							} else {
								szName = szName.substring(0, pos);
								szName =szName.trim();
							}
						} else {
							szOrderBy = "";
						}

						String fieldmap = m_defs.getExtFieldMap(szIndexId, szName);
						String szMapped = m_defs.getFieldMap(fieldmap);
						if (szMapped==null) {		//error
							err.append(szName);
							rCode = extConstant.EXT_INV_COLUMNNAME;
							break;
						}
						szName = szMapped;
						if( szOrderBy.equals("") ) {
							szSql += "\"" + szName + "\" ASC";
						} else {
							szSql += "\"" + szName + "\"" + szOrderBy;
						}
					}
				}

				szSql += "</D:sql>";
				szSql += "</D:searchrequest>";
				szQry.append(szSql);
			}
		}
		return rCode;

	}



	/**
	 * Builds the SEARCH body that lists content-class definitions under szHTTPRef whose display
	 * context casts to 1 or 3, selecting their title and name.
	 */
	protected String buildProfileBody( String szHTTPRef) {

		String szBody = "<?xml version=\"1.0\"?>";
		szBody += "<searchrequest xmlns=\"DAV:\"><sql>SELECT ";
		szBody += "\"urn:schemas-microsoft-com:office:office#Title\",";
		szBody += "\"urn:schemas-microsoft-com:xml-data#name\"";

		szBody += " FROM SCOPE('shallow traversal of \"";
		szBody += szHTTPRef + "\"')";
		szBody += " WHERE (\"DAV:contentclass\"='urn:content-classes:contentclassdef'";
		szBody += " or \"DAV:contentclass\"='urn:content-classes:wizard/addcontentclass')";
		szBody += " and (CAST(\"urn:schemas-microsoft-com:publishing:displaycontext\" AS \"i4\")=1";
		szBody += " or CAST(\"urn:schemas-microsoft-com:publishing:displaycontext\" AS \"i4\")=3)</sql></searchrequest>";

		return szBody;
	}

	/**
	 * Selects the multi-valued property order of the schema entry named szProfile; single quotes
	 * in the profile name are doubled so it stays one SQL literal.
	 */
	protected String buildProfilePropertyBody( String szHTTPRef, String szProfile) {

		String szBody = "<?xml version=\"1.0\"?>";
		szBody += "<searchrequest xmlns=\"DAV:\"><sql>SELECT ";
		szBody += "cast(\"urn:schemas-microsoft-com:publishing:propertyorder\" as 'mv.string')";
		szBody += " FROM SCOPE('shallow traversal of \"";
		szBody += szHTTPRef + "\"')";
		szBody += " WHERE \"urn:schemas-microsoft-com:xml-data#name\" = '";
		szBody += szProfile.replace("'", "''") + "'</sql></searchrequest>";

		return szBody;
	}

	/**
	 * Looks up the title and data type of one property; a name without ':' is treated as a short
	 * name and receives the same namespace prefix that handleIndexGetProfileProperties stores as
	 * the internal id.
	 */
	protected String buildProfilePropertyTitleBody( String szHTTPRef, String szProperty) {

		String szBody = "<?xml version=\"1.0\"?>";
		szBody += "<searchrequest xmlns=\"DAV:\"><sql>SELECT ";
		szBody += "\"urn:schemas-microsoft-com:office:office#Title\",";
		szBody += "\"urn:schemas-microsoft-com:datatypes#type\"";
		szBody += " FROM SCOPE('shallow traversal of \"";
		szBody += szHTTPRef + "\"')";
		szBody += " WHERE \"urn:schemas-microsoft-com:xml-data#name\" = '";
		if( szProperty.indexOf(":")<0 ) {
			szProperty = "urn:schemas-microsoft-com:office:office#" + szProperty;
		}
		szBody += szProperty + "'";
		szBody += "</sql></searchrequest>";

		return szBody;
	}

	@Override
	protected int handleIndexGetProfiles(asysTransState ts, StringBuffer err) {
		// Lists workspace profiles as a vector of (title, name) pairs; a missing or blank "php" or
		// "workspace" yields an empty vector with code 0 instead of an error.
		int rc=0;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String php = p.getValue("php");
		String workspace = p.getValue("workspace");

		if (php==null || php.trim().length()<=0) {
	    	asysParmVector row = new asysParmVector();
	    	ts.m_resData = row;
			return rc;
		}
		if (workspace==null || workspace.trim().length()<=0) {
			asysParmVector row = new asysParmVector();
			ts.m_resData = row;
			return rc;
		}
		php = php.trim();
		workspace = workspace.trim();
		if(php.length()>0) {
			if(php.charAt(php.length()-1) != '/') {
				php += '/';
			}
		}
		if(workspace.length()>0) {
			if(workspace.charAt(0)=='/') {
				workspace=workspace.substring(1);
			}
		}
		// Only the first path segment of the workspace is kept, e.g. "/site/sub" becomes "site".
		int pos = workspace.indexOf("/");
		if(pos>=0) {
			workspace = workspace.substring(0,pos);
		}

		// The request goes to the profiles folder, while the query's scope points at the
		// workspace's schema folder.
		String szHref=php + workspace + "/Management/Document Profiles";
		String szFromHref = php + workspace + "/System/Schema";

		NVPair[] hdrs = super.buildHeader(null);
		String profilebody = buildProfileBody( szFromHref );
		byte[] bBody = null;
		try {
			// UTF-8 is a charset every Java runtime must support, so the empty catch is not
			// reached in practice.
			bBody = profilebody.getBytes("UTF-8");
		} catch(Exception e) {
		}

		rc = super.handleRequest (  ts, szHref, "SEARCH", hdrs, bBody, err );
		if(rc==0 ) {
			// The inherited request leaves its parsed answer in ts.m_resData, and its first item
			// holds the extElement results keyed by the ':' form of the schema names. Results
			// without a title are skipped, and a missing name falls back to the title.
			asysParmList vResult = (asysParmList)ts.m_resData;
			if(vResult!=null) {
		    	Vector vRes = (Vector) vResult.m_items.get(0);
		    	asysParmVector row = new asysParmVector();

		    		for (int j=0; j<vRes.size(); j++) {
		    			extElement elem = (extElement)vRes.get(j);

		    			String profile = elem.getProp("urn:schemas-microsoft-com:office:office:title");				
						String name = elem.getProp("urn:schemas-microsoft-com:xml-data:name");
						if(name==null) {
							name = profile;
						}

						
						if(profile!=null) {
							row.setValues(profile, name);
						}						
		    		}		    	
		    	ts.m_resData = row;
		    }
		}
		return rc;
	}

	@Override
	protected int handleIndexGetProfileProperties(asysTransState ts, StringBuffer err) {
		// Returns one row for each property of profile "wsprofile", ending as [property, title,
		// type code, internal id]; blank inputs give an empty list with code 0.
		int rc=0;

		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String php = p.getValue("php");
		String workspace = p.getValue("workspace");
		String profile = p.getValue("wsprofile");

		if (php==null || php.trim().length()<=0) {
	    	asysParmList res = new asysParmList();
	    	ts.m_resData = res;
			return rc;
		}
		if (workspace==null || workspace.trim().length()<=0) {
	    	asysParmList res = new asysParmList();
	    	ts.m_resData = res;
			return rc;
		}
		if (profile==null || profile.trim().length()<=0) {
	    	asysParmList res = new asysParmList();
	    	ts.m_resData = res;
			return rc;
		}

		php = php.trim();
		workspace = workspace.trim();
		if(php.length()>0) {
			if(php.charAt(php.length()-1) != '/') {
				php += '/';
			}
		}
		if(workspace.length()>0) {
			if(workspace.charAt(0)=='/') {
				workspace=workspace.substring(1);
			}
		}
		int pos = workspace.indexOf("/");
		if(pos>=0) {
			workspace = workspace.substring(0,pos);
		}


		String szHref = php + workspace + "/system/schema";

		String propertybody = buildProfilePropertyBody( szHref, profile );
		byte[] bBody = null;
		try {
			bBody = propertybody.getBytes("UTF-8");
		} catch(Exception e) {
		}
		NVPair[] hdrs = super.buildHeader(null);
		rc = super.handleRequest (  ts, szHref, "SEARCH", hdrs, bBody, err );

		if(rc==0 ) {
			asysParmList vResult = (asysParmList)ts.m_resData;
			if(vResult!=null) {
				asysParmVector pv;
		    	Vector vRes = (Vector) vResult.m_items.get(0);
		    	asysParmList res = new asysParmList();

		    		for (int j=0; j<vRes.size(); j++) {
		    			extElement elem = (extElement)vRes.get(j);

		    			// Property names come from the keys propertyorder0, propertyorder1 and so
		    			// on; reading stops at the first missing index.
		    			Hashtable ht = elem.getProps();
		    			int nSize = ht.size();
		    			for(int i=0; i<nSize; i++) {
		    				String property = (String)ht.get("propertyorder"+Integer.toString(i));
		    				if(property==null) {
		    					break;
		    				}
		    				// Each property starts as a one-column row that the second pass below
		    				// extends.
		    				asysParmVector row = new asysParmVector();
	    					row.setValues(property);
	    					res.add(row);
		    			}
		    		}

		    	// A second SEARCH for each property fills in its title and type. Each request
		    	// overwrites ts.m_resData, which is why rows are collected in res and set back
		    	// only after the loop succeeds; a nonzero code stops the loop and is returned.
		    	for(int i=0; i<res.count(); i++) {
		    		pv = (asysParmVector) res.get(i);
		    		String property = pv.get(0);
		    		propertybody = buildProfilePropertyTitleBody(szHref, property);
		    		try {
		    			bBody = propertybody.getBytes("UTF-8");
		    		} catch(Exception e) {
		    		}
		    		hdrs = super.buildHeader(null);
		    		rc = super.handleRequest (  ts, szHref, "SEARCH", hdrs, bBody, err );
		    		if(rc!=0) {
		    			break;
		    		}
		    		vResult = (asysParmList)ts.m_resData;
		    		if(vResult!=null && vResult.count()>0) {
		    			vRes = (Vector) vResult.m_items.get(0);
		    			extElement elem = (extElement)vRes.get(0);
		    			String title = elem.getProp("urn:schemas-microsoft-com:office:office:title");
		    			if(title!=null) {
		    				pv.setValues(title);
		    			} else {
		    				pv.setValues("");
		    			}
		    			String type = elem.getProp("urn:schemas-microsoft-com:datatypes:type");
		    			// Data types map to the field type codes used by the builders: String
		    			// gives 0, i4 gives 1, dateTime gives 2, and anything else or a missing
		    			// type gives 0.
		    			if(type!=null) {		//in theory, this should be not null
		    				if(type.equalsIgnoreCase("String") ) {
	    						type = "0";
	    					} else if( type.equalsIgnoreCase("i4") ) {
	    						type = "1";
	    					} else if( type.equalsIgnoreCase("dateTime") ) {
	    						type = "2";
	    					} else {
	    						type = "0";
	    					}
		    				pv.setValues(type);
		    			} else {
		    				pv.setValues("0");
		    			}
			    		pv.setValues( "urn:schemas-microsoft-com:office:office#" + property);		//store internal id
		    		}
		    	}
		    	if(rc==0) {
		    		ts.m_resData = res;
		    	}
		    	return rc;
			}
		}
		
    	return rc;
	}

	///////////////////////////////////////////////////////////////////////
	// handleIndexAutoMap(ts, err);
	// Retrieves the propertyOrder attribute from the WSProfile Schema.
	// Each property of the resources of this workspace will be mapped to a new field.
	//
	// @param asysTransState ts, current transaction state.
	// @param err Error Buffer.
	//
	// @return SUCCESS (0) or Error Code
	////////////////////////////////////////////////////////////////////////
	@Override
	protected int handleIndexAutoMap(asysTransState ts, StringBuffer err) {
		int rc=0;

		// Definitions are written through a main-pool connection; without one the method returns 1
		// before any request is made.
		Object mcon = ts.m_db.getCon(m_defs.m_mainPool);
		if(mcon==null) {
			return 1;
		}

		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String indexId = p.getValue("indexid");
		p.getValue("wsprofile");
		p.getValue("php");
		p.getValue("workspace");
		//prepare to retrieve the properties.
		rc = handleIndexGetProfileProperties(ts, err);

		if(rc==0 ) {
			asysParmList res = (asysParmList)ts.m_resData;

			// difs is null when the index has no cached field set, in which case every row counts
			// as an undefined field.
			extDefIndexFields difs = m_defs.getExtFields(indexId);
			for(int i=0; i<res.count(); i++) {
				asysParmVector pv = (asysParmVector) res.get(i);
				String property = pv.get(0);
				String name = pv.get(1);
				String type = pv.get(2);

				// The row's title (pv.get(1)) becomes the index field name, and the property
				// becomes its source.
				extDefIndexField dif = difs != null ? difs.getExtField(name) : null;

				// A field map keyed "gatewayId:property" is added when absent, pointing at the
				// property itself if it already contains ':' and at its prefixed form otherwise;
				// each write is committed or rolled back on the main pool at once.
				String fieldmap = m_defs.getFieldMap(m_szGatewayId + ":" +property);
				if(fieldmap==null) {		//not exist, add it.
					
					String pname="";
					if(property.indexOf(":")>=0) {
						pname = property;
					} else {
						pname = "urn:schemas-microsoft-com:office:office#"+property;
					}
					rc = m_defs.addFieldMap(mcon, m_szGatewayId,  property, pname, err );
					if(rc==0) {
						ts.setPoolCommit(m_defs.m_mainPool);
					} else {
						ts.setPoolRollback(m_defs.m_mainPool);
					}
				}
				// A new index field is added only after the map step succeeded and no field of
				// that name exists. Sizes are guessed by type: text 64, integer 12, datetime 30,
				// anything else 64.
				if(dif==null && rc==0 ) {		//field not defined yet
					if(difs==null || difs.getExtField(name)==null) {		//not exist in cache memory

						//guess the length
						int nFieldType = Integer.parseInt(type);
						int nFieldSize;
						if(nFieldType==0) {
							nFieldSize = 64;
						} else if(nFieldType==1) {
							nFieldSize = 12;
						} else if(nFieldType==2) {
							nFieldSize = 30;
						} else {
							nFieldSize = 64;
						}
						rc =m_defs.addField ( mcon,mcon, indexId, name,name, 0, property, nFieldSize, nFieldType, "", "", err );
						if(rc==0) {
							ts.setPoolCommit(m_defs.m_mainPool);
						} else {
							ts.setPoolRollback(m_defs.m_mainPool);
						}
						// When the index had no cached field set, it is reloaded after the first
						// add so later rows see the fields just created.
						if(difs==null) {
							difs = m_defs.getExtFields(indexId);
						}
					}
				}
			}
			// rc is reset so the method reports success once the properties were read, even if
			// individual rows were rolled back.
			rc =0;
		}

		return rc;
	}

	private static boolean isComparisonOperator(String szOper) {
		if(szOper==null) {
			return false;
		}
		// Case and inner whitespace are normalised first, so "not   like" matches "NOT LIKE"; null
		// is rejected.
		String s = szOper.trim().toUpperCase().replaceAll("\\s+", " ");
		return s.equals("=") || s.equals("<>") || s.equals("!=") || s.equals("<") || s.equals(">")
				|| s.equals("<=") || s.equals(">=") || s.equals("LIKE") || s.equals("NOT LIKE");
	}

	private static boolean isLogicalOperator(String szOper) {
		if(szOper==null) {
			return false;
		}
		// Same normalisation as isComparisonOperator, accepting AND, OR, AND NOT and OR NOT.
		String s = szOper.trim().toUpperCase().replaceAll("\\s+", " ");
		return s.equals("AND") || s.equals("OR") || s.equals("AND NOT") || s.equals("OR NOT");
	}

	/**
	 * Integer fields (1) need a value that parses as a long after trimming, e.g. " 42 "; every
	 * other type accepts only true or false in any case, 1 or 0.
	 */
	private static boolean isLiteralValue(int nFieldType, String szValue) {
		if(szValue==null) {
			return false;
		}
		String s = szValue.trim();
		if(nFieldType==1) {
			try {
				Long.parseLong(s);
				return true;
			} catch(NumberFormatException e) {
				return false;
			}
		}
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false") || s.equals("1") || s.equals("0");
	}

	/**
	 * Wraps a schema name for the SELECT list in a cast matching the field type, e.g. type 1 gives
	 * cast("n" as "i4"); text and unknown types are only quoted.
	 */
	private String getRealName(int nFieldType, String szOrigName) {
		String szName = szOrigName;

		switch(nFieldType) {
			case 1:		//integer
				szName = "cast(\"" + szName + "\" as \"i4\")";
			break;
			case 2:		//datetime
				szName = "cast(\"" + szName + "\" as \"dateTime.tz\")";
			break;
			case 3:		//boolean
				szName = "cast(\"" + szName + "\" as \"boolean\")";
			break;
			default:	//text
				szName = "\"" + szName + "\"";
			break;
		}
		return szName;
	}

}
