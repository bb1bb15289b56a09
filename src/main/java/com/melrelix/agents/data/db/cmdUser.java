/*
 * Serves user-side data requests against a relational database: listing index and element class
 * definitions, running index searches, fetching element content, reporting element properties and
 * running element class functions. handleTrans sends each request to one handler by subcommand.
 * Handlers read request parameters, take connections from the definition, main or data pools named
 * in m_env, and store their outcome on the transaction state. State 1 is set with m_needPool when
 * a connection is missing, state 7 after an access or filter token is registered with ts.m_auth,
 * and state 8 once a result or error is stored.
 */
package com.melrelix.agents.data.db;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class cmdUser
{
	/**
	 * Shared environment that supplies the pool names, the definition helpers (m_defsSearch,
	 * m_defsEClass), id conversion, the list manager and this adapter's own id.
	 */
	private main		m_env;

	public cmdUser(main env)
	{
		m_env = env;
	}

	/**
	 * Routes on the subcommand in the request's parameter table; the transaction must carry an
	 * asysParmHashtable or the cast fails.
	 */
	public void handleTrans(asysTransState ts)
	{
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		switch (p.m_subCmd)
		{
		case asysCmnd.DATA_GETINDEXES:
			handleGetIndexes(ts);
			break;
		case asysCmnd.DATA_GETINDEXFIELDS:
			handleGetIndexFields(ts);
			break;
		case asysCmnd.DATA_INDEXSEARCH:
			handleIndexSearch(ts);
			break;
		case asysCmnd.DATA_GETCONTENT:
			handleGetContent(ts);
			break;
		case asysCmnd.DATA_GETECLASSES:
			handleGetEClasses(ts);
			break;
		case asysCmnd.DATA_GETECLASSATTRS:
			handleGetEClassAttrs(ts);
			break;
		case asysCmnd.DATA_GETELEMENTATTRS:
			handleGetElementAttrs(ts);
			break;
		case asysCmnd.DATA_GETELEMENTPROPS:
			handleGetElementProps(ts);
			break;
		case asysCmnd.STRUCDB_USR_GETECLFUNCS:
			handleGetFuncs(ts);
			break;
		case asysCmnd.STRUCDB_USR_GETECLFUNCPARMS:
			handleGetFuncParms(ts);
			break;
		case asysCmnd.STRUCDB_USR_EXEFUNC:
			handleExecuteFunc(ts);
			break;
			// An unknown subcommand leaves the transaction state untouched.
			default:
				break;
		}
	}

	private void handleGetIndexes(asysTransState ts)
	{
		// Determine index search results from database definitions, filtering on user privs.
		
		StringBuffer err = new StringBuffer();
		// Either connection may come back null here; the search reports that through its return
		// code, and setDbIndexResults then decides which pool to request.
		Object con = ts.m_db.getCon(m_env.m_defPool);
		Object mcon = ts.m_db.getCon(m_env.m_mainPool);
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		Integer.parseInt(p.getValue("type"));
		// The access name is passed to setDbIndexResults, which registers it as a filter token on
		// the result rows.
		String access = p.getValue("access");
		asysParmResult res = new asysParmResult();
		
		int ret = m_env.m_defsSearch.getUserResults(con, mcon, res, err);
		setDbIndexResults(ret, res, ts, err, access);
	}
	
	private void handleGetIndexFields(asysTransState ts)
	{
		// Determine index field search results from database definitions, filtering on user privs.
		
		StringBuffer err = new StringBuffer();
		Object con = ts.m_db.getCon(m_env.m_defPool);
		Object mcon = ts.m_db.getCon(m_env.m_mainPool);
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String indexId = p.getValue("indexid");
		indexId = m_env.convertExternalId(indexId);
		String access = p.getValue("access");
		asysParmResult res = new asysParmResult();
		
		int ret = m_env.m_defsSearch.getUserFieldResults(con, mcon, indexId, res, err);
		setDbIndexResults(ret, res, ts, err, access);
	}
	
	private void handleIndexSearch(asysTransState ts)
	{
		// Perform an extended data search and return the results, filtered on user privs.
		
		Object inst = ts.m_db.getCon(m_env.m_dbPool);
		Object con = ts.m_db.getCon(m_env.m_defPool);
		Object mcon = ts.m_db.getCon(m_env.m_mainPool);
		if (inst == null)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String indexId = p.getValue("indexid");
		indexId = m_env.convertExternalId(indexId);
		p.getValue("max");
		String islist = p.getValue("islist");
		// The requested columns arrive as one string separated by semicolons, in the order they
		// should appear in each result row.
		Vector retCols = m_env.parseColList(p.getValue("collist"), ";");
		
		asysParmList searchFields = (asysParmList)ts.m_trans.m_data;
		
		StringBuffer sql = new StringBuffer();
		Vector outFlds = new Vector();
		Vector outKeys = new Vector();
		Vector outSClass = new Vector();
		StringBuffer outEClass = new StringBuffer();
		StringBuffer err = new StringBuffer();
		
		// Builds the search SQL and fills parallel vectors: outFlds names the selected columns in
		// select order, and outKeys and outSClass hold a "1" per column that is part of the
		// element key or the security class.
		int ret = m_env.m_defsSearch.getSearchSql(con, mcon, indexId, searchFields, sql, outFlds, outKeys, outSClass, outEClass, err);
		if (ret != 0)
		{
			setDbIndexResults(ret, null, ts, err, "");
			return;
		}
		
		asysParmResult res = new asysParmResult();
		asysParmVector 	colList = res.getColumnList();
		asysParmVector 	colClass = res.getColumnClass();

		// Row size starts at 96 and grows by 16 for each special $...$ column and 100 for each
		// plain one, so "$ELEMENTID$;NAME" gives 96 + 16 + 100 = 212.
		int maxrowsize = 96;
		for (int i = 0; i < retCols.size(); i++)
		{
			String reqCol = (String)retCols.elementAt(i);
			if (reqCol.equals("$INDEXID$"))
			{
				colList.add("Index ID");
				colClass.add("");
				maxrowsize += 16;
			}
			else if (reqCol.equals("$GATEWAY$"))
			{
				colList.add("Adapter ID");
				colClass.add("");
				maxrowsize += 16;
			}
			else if (reqCol.equals("$SCLASS$"))
			{
				colList.add("Security Class");
				colClass.add("NONE");
				maxrowsize += 16;
			}
			else if (reqCol.equals("$ECLASS$"))
			{
				colList.add("Element Class");
				colClass.add("");
				maxrowsize += 16;
			}
			else if (reqCol.equals("$DESCR$"))
			{
				colList.add("Description");
				colClass.add("");
				maxrowsize += 16;
			}
			else if (reqCol.equals("$ELEMENTID$"))
			{
				colList.add("Element ID");
				colClass.add("");
				maxrowsize += 16;
			}
			else
			{
				colList.add(reqCol);
				colClass.add("");
				maxrowsize += 100;
			}
		}
				
		asysListSpool spool = null;
		// With islist "1" rows go to a spooled list sized by maxrowsize; otherwise they are
		// collected in res and returned directly.
		if (islist.equals("1"))
		{
			spool = m_env.m_kernal.m_listMngr.createList(maxrowsize, "USER_ANY");
			spool.setColInfo(colList, colClass);
		}
		
		int totalrecs = 0;
		try
		{
			// the search values are bound in the order of the criteria, one for each ? of the sql
			PreparedStatement s = ((Connection)inst).prepareStatement(sql.toString());
			for (int i = 0; i < searchFields.count(); i++)
				s.setString(i + 1, ((asysParmField)searchFields.get(i)).m_value);
			ResultSet rs = s.executeQuery();
			while (rs.next())
			{
				totalrecs++;
				Vector vals = new Vector();
				// Value i is read from result column i+1, so the generated select list must follow
				// the order of outFlds; nulls become empty strings and all values are trimmed.
				for (int i = 0; i < outFlds.size(); i++)
				{
					String colVal = rs.getString(i + 1);
					if (colVal == null)
						colVal = "";
					colVal = colVal.trim();
					vals.addElement(colVal);
				}
				asysParmVector rec = new asysParmVector();
				String eClass = outEClass.toString();
				// Element id and security class are built from the key and security-class columns
				// of this row before the requested columns are filled.
				String elementId = makeElementId(vals, outFlds, outKeys, eClass);
				String sClass = makeSClass(vals, outFlds, outSClass);
				// Every row starts with the element id and security class, followed by one value
				// per requested column.
				rec.setValues(elementId, sClass);
				for (int i = 0; i < retCols.size(); i++)
				{
					String reqCol = (String)retCols.elementAt(i);
					if (reqCol.equals("$INDEXID$"))
						rec.setValues(indexId);
					else if (reqCol.equals("$GATEWAY$"))
						rec.setValues(m_env.m_ourId);
					else if (reqCol.equals("$SCLASS$"))
						rec.setValues(sClass);
					else if (reqCol.equals("$ECLASS$"))
						rec.setValues(eClass);
					else if (reqCol.equals("$DESCR$"))
					{
						// The description is the short element id with each "==" replaced by a
						// space.
						rec.setValues(makeDescr(m_env.convertExternalId(elementId), "=="));
					}
					else if (reqCol.equals("$ELEMENTID$"))
					{
						rec.setValues(m_env.convertExternalId(elementId));
					}
					else
					{
						for (int j = 0; j < outFlds.size(); j++)
						{
							String fld = (String)outFlds.elementAt(j);
							if (fld.equals(reqCol))
							{
								rec.setValues((String)vals.elementAt(j));
								break;
							}
						}
					}
				}
				// Spooled rows go straight to the list; otherwise they collect in res for the
				// filter step.
				if (spool != null)
					spool.addRow(rec);
				else
					res.add(rec);
			}
			rs.close();
			s.close();
		}
		catch (SQLException se)
		{
			// Any SQL failure ends the request with reason 6503, naming the index id and the
			// driver message.
			ts.m_resRcode = 3;
			ts.m_resReason = 6503;
			ts.m_resDefMsg = "Error accessing a database table referenced by the database profile %1 (%2).";
			ts.m_resIns1 = indexId;
			ts.m_resIns2 = se.getMessage();
			ts.m_state = 8;
			return;
		}
				
		asysParmHashtable pRet = new asysParmHashtable();
		ts.m_resParm = pRet;
		ts.m_resData = res;
		// The response parameters carry the row size, the index id and the count of rows read.
		pRet.setValue("rowsize", Integer.toString(maxrowsize));
		pRet.setValue("indexid", indexId);
		pRet.setValue("totalrecs", Integer.toString(totalrecs));
		// A spooled list finishes at state 8 with its list id; direct results get an empty list id
		// and a USER_ANY filter token, and end at state 7.
		if (spool != null)
		{
			pRet.setValue("listid", spool.m_listId);
			spool.setLastRow();
			ts.m_state = 8;
		}
		else
		{
			pRet.setValue("listid", "");
			ts.m_auth.addFilterResToken("USER_ANY");
			ts.m_state = 7;
		}
	}

	private void handleGetContent(asysTransState ts)
	{
		// Retrieve icon, html or xml content for a given element
		
		Object inst = ts.m_db.getCon(m_env.m_dbPool);
		Object con = ts.m_db.getCon(m_env.m_defPool);
		if (inst == null)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;
		}
		
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		// EID is the long element id; FILE is stored later as the local file name of the returned
		// content.
		String longId = p.getValue("EID");
		String	file = p.getValue("FILE");
		String shortId = m_env.convertExternalId(longId);
		String eClassId = m_env.getExternalEClass(longId);
		StringBuffer cType = new StringBuffer();
		StringBuffer cParms = new StringBuffer();
		StringBuffer statement = new StringBuffer();
		StringBuffer userSClass = new StringBuffer();
		StringBuffer sClassStmt = new StringBuffer();
		StringBuffer err = new StringBuffer();
		
		// Reads the element class's content type, content parameters, query, class-level security
		// class and row-level security statement.
		int ret = m_env.m_defsEClass.getEClassContent(con, eClassId, cType, cParms, statement, userSClass, sClassStmt, err);
		if (ret != 0)
		{
			setDbIndexResults(ret, null, ts, err, "");
			return;
		}
		
		Hashtable keyVals = new Hashtable();
		// The key==value pairs of the short id feed the $key$ placeholders of the content query.
		parseEidKeys(shortId, keyVals);
		Vector binds = new Vector();
		// No parameter table is passed, so any '@' in the content query is copied through
		// unchanged.
		String sql = prepareSubstitues(statement.toString(), keyVals, null, binds);
		
		// Access is checked twice: first against the element class's own security class, then
		// against the class derived for this row; a missing token is added and the handler returns
		// at state 7.
		asysTransState.authToken at = ts.m_auth.getAccessToken(userSClass.toString(), "USER_VIEW");
		if (at == null)
		{
			ts.m_auth.addAccessToken(userSClass.toString(), "USER_VIEW");
			ts.m_state = 7;
			return;
		}
		
		StringBuffer sClass = new StringBuffer();
		// An empty security statement leaves sClass empty, so the second check below is skipped.
		if (!getDerivedSecurity((Connection)inst, keyVals, sClassStmt.toString(), sClass, err))
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6506;
			ts.m_resDefMsg = "Error getting derived security class for element %1 (%2).";
			ts.m_resIns1 = longId;
			ts.m_resIns2 = err.toString();
			ts.m_state = 8;
			return;
		}
		
		if (sClass.length() > 0)
		{
			at = ts.m_auth.getAccessToken(sClass.toString(), "USER_VIEW");
			if (at == null)
			{
				ts.m_auth.addAccessToken(sClass.toString(), "USER_VIEW");
				ts.m_state = 7;
				return;
			}
		}
		
		// Relative path resolved against the working directory; every content type writes its
		// output to this one file.
		String tmpFile = "spool/db.content";
		try
		{
			PreparedStatement s = prepareBound((Connection)inst, sql, binds);
			ResultSet rs = s.executeQuery();
			
			ResultSetMetaData meta = rs.getMetaData();

      		int cols = meta.getColumnCount();
      		String[] labs = new String[cols];
      		String[] types = new String[cols];
      		int[] sizes = new int[cols];
      		// Column labels are captured once up front; only labs is used below, by the HTML
      		// writer.
      		for (int i = 0; i < meta.getColumnCount(); i++)
      		{
      			labs[i] = meta.getColumnLabel(i+1);
  				types[i] = meta.getColumnTypeName(i+1);
  				sizes[i] = meta.getColumnDisplaySize(i+1);
  			}

      		// Type "1" renders every column of every row as label/value HTML entries.
      		if (cType.toString().equals("1"))
      		{
      			contentHtml ch = new contentHtml();
      			ch.startFile(tmpFile, "Database Element", eClassId + " - " + shortId, err);
      			while (rs.next())
      			{
      				for (int i = 0; i < meta.getColumnCount(); i++)
      				{
      					String val = rs.getString(i + 1);
  						if (val != null)
  							val = val.trim();
  						else
  							val = "";
  						// Values over 100 characters are cut to their first 80 plus " ...", so a
  						// 150-character value shows 80 characters; 81 to 100 characters are kept
  						// whole.
  						if (val.length() > 100)
  							val = val.substring(0, 80) + " ...";
  						// Even column positions use writeEntry1 and odd ones writeEntry2,
  						// alternating entries across the row.
  						if (i % 2 == 0)
      	      				ch.writeEntry1(labs[i], val, err);
      	      			else
      	      				ch.writeEntry2(labs[i], val, err);
      	      			
      				}
      			}
      			ch.finishFile();
      		}
      		else if (cType.toString().equals("2"))
      		{
      			// Type "2" copies a binary column to the file; each row reopens the file without
      			// append, so only the last row's bytes remain.
      			while (rs.next())
      			{
      				// The content parameters are "column,offset", e.g. "2, 8"; StringTokenizer
      				// drops empty tokens, so both parts must be present for elementAt(1).
      				Vector parms = parseParms(cParms.toString());
      				String colParm = (String)parms.elementAt(0);
      				String osParm = (String)parms.elementAt(1);
      				int colIdx = 0;
      				try { colIdx = Integer.parseInt(colParm); }
      				catch (Exception enVal) { colIdx = -1; }
      				InputStream src = null;
      				// A number of 1 or more selects the column by position; anything else is taken
      				// as a column name.
      				if (colIdx >= 1)
      					src = rs.getBinaryStream(colIdx);
      				else
      					src = rs.getBinaryStream(colParm);
      				int offset = 0;
      				try { offset = Integer.parseInt(osParm); }
      				catch (Exception enVal) { offset = 0; }
      				FileOutputStream os = new FileOutputStream(tmpFile, false);
      				int by;
      				int cnt = 0;
      				// Bytes before the offset are read but not written, so offset 8 drops bytes 0
      				// to 7; a bad offset means 0.
      				while ((by = src.read()) != -1)
      				{
      					if (cnt >= offset)
      						os.write((byte)by);
      					cnt++;
      				}
      				os.flush();
      				os.close();
      			}
      		}
      		else if (cType.toString().equals("3"))
      		{
      			// Type "3" wraps a text column in an XML root element; as with type 2, each row
      			// overwrites the file.
      			while (rs.next())
      			{
      				int colIdx = 0;
      				// The whole content parameter string is used as the column, by number if it
      				// parses and is at least 1, else by name.
      				try { colIdx = Integer.parseInt(cParms.toString()); }
      				catch (Exception enVal) { colIdx = -1; }
      				String src = null;
      				if (colIdx >= 1)
      					src = rs.getString(colIdx);
      				else
      					src = rs.getString(cParms.toString());
      				// Java's "Unicode" charset is UTF-16 with a byte-order mark, matching the
      				// encoding named in the declaration.
      				OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(tmpFile, false), "Unicode");
      				os.write("<?xml version=\"1.0\" encoding=\"UTF-16\"?>");
      				os.write("<xvarmresult>\r\n");
      				os.write(src);
      				os.write("</xvarmresult>\r\n");
      				os.flush();
      				os.close();
      			}
      		}
      		
			rs.close();
			s.close();
		}
		catch (Exception se)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6504;
			ts.m_resDefMsg = "Error accessing a database table associated with the database element %1 (%2).";
			ts.m_resIns1 = longId;
			ts.m_resIns2 = se.getMessage();
			ts.m_state = 8;
			return;
		}
		
		// The result is a file: the spool file is opened as a stream and sent with its absolute
		// path, length and the requested local name.
		ts.m_resDatType = 3;
		asysParmFile pf = new asysParmFile();
		try
		{
			File f1 = new File(tmpFile);
			FileInputStream fis = new FileInputStream(f1);
			pf.m_srcFile = f1.getAbsolutePath();
			pf.setStream(fis);
			// The file length is cast to int, so content of 2 GB or more does not fit this field.
			pf.m_size = (int)f1.length();
			pf.m_localFile = file;
			ts.m_resData = pf;
		}
		catch (Exception e) { }
		
		ts.m_state = 8;
	}
	
	private void handleGetEClasses(asysTransState ts)
	{
		// Determine eclass search results from database definitions, filtering on user privs.
		
		Object con = ts.m_db.getCon(m_env.m_defPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		int ret = m_env.m_defsEClass.getUserResults(con, res, err);
		// No filter token name is passed for the element class list.
		setDbEClassResults(ret, res, ts, err, "");
	}
	
	private void handleGetEClassAttrs(asysTransState ts)
	{
		// Determine eclass attribute search results from database definitions, filtering on user privs.
		
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String eclassId = p.getValue("eclassid");
		eclassId = m_env.convertExternalId(eclassId);
		Object con = ts.m_db.getCon(m_env.m_defPool);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		
		int ret = m_env.m_defsEClass.getUserAttrResults(con, eclassId, res, err);
		setDbEClassResults(ret, res, ts, err, "");
	}
	
	private void handleGetElementProps(asysTransState ts)
	{
		// Retrieve properties/attributes for a given element
		
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String longId = p.getValue("eid");
		String shortId = m_env.convertExternalId(longId);
		String eClassId = m_env.getExternalEClass(longId);
		StringBuffer userSClass = new StringBuffer();
		StringBuffer sClassStmt = new StringBuffer();
		StringBuffer err = new StringBuffer();
		
		Object con = ts.m_db.getCon(m_env.m_defPool);
		// Only the security parts of the element class are needed here: its class-level security
		// class and its row-level statement.
		int ret = m_env.m_defsEClass.getEClassSecurity(con, eClassId, userSClass, sClassStmt, err);
		if (ret != 0)
		{
			setDbEClassResults(ret, null, ts, err, "");
			return;
		}
		
		String reportSClass = userSClass.toString();
		// The data pool is needed only when a row-level statement exists; otherwise the
		// class-level security class is reported without touching element data.
		if (sClassStmt.length() > 0)
		{
			// Use the security class statement in the eclass definition
			// to determine an additional row-level security class.
			
			Object inst = ts.m_db.getCon(m_env.m_dbPool);
			if (inst == null)
			{
				ts.m_state = 1;
				ts.m_db.m_needPool = m_env.m_dbPool;
				return;
			}
			
			StringBuffer sClass = new StringBuffer();
			Hashtable keyVals = new Hashtable();
			parseEidKeys(shortId, keyVals);
			if (!getDerivedSecurity((Connection)inst, keyVals, sClassStmt.toString(), sClass, err))
			{
				ts.m_resRcode = 3;
				ts.m_resReason = 6506;
				ts.m_resDefMsg = "Error getting derived security class for element %1 (%2).";
				ts.m_resIns1 = p.getValue("eid");;
				ts.m_resIns2 = err.toString();
				ts.m_state = 8;
				return;
			}
			// A non-empty derived class replaces the class-level one in the reply.
			if (sClass.length() > 0)
				reportSClass = sClass.toString();
		}
		
		// Results are written back into the request parameter table rather than into a new result.
		p.setValue("DESC", makeDescr(shortId, "=="));
		p.setValue("SCLA", reportSClass);
		p.setValue("ECLA", m_env.getExternalEClass(p.getValue("eid")));
		ts.m_state = 8;
	}
	
	private void handleGetElementAttrs(asysTransState ts)
	{
		// Return an empty attribute list for a given element
		
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		m_env.convertExternalId(p.getValue("eid"));
		
		// The reply carries an empty result and finishes at state 8.
		asysParmResult res = new asysParmResult();
		
		ts.m_resData = res;
		ts.m_state = 8;
	}
	
	private void handleGetFuncs(asysTransState ts)
	{
		// Determine eclass function list, filtering on user privs.
		
		StringBuffer err = new StringBuffer();
		Object con = ts.m_db.getCon(m_env.m_defPool);
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String eid = p.getValue("eid");
		// The element class is taken from the element id, so only eid is required.
		String eclassid = m_env.getExternalEClass(eid);
		asysParmResult res = new asysParmResult();
		
		int ret = m_env.m_defsEClass.getUserFunctionResults(con, eclassid, res, err);
		// Function rows are filtered under the USER_ANY token.
		setDbEClassResults(ret, res, ts, err, "USER_ANY");
	}
	
	private void handleGetFuncParms(asysTransState ts)
	{
		// Determine eclass function parameter list, filtering on user privs.
		
		StringBuffer err = new StringBuffer();
		Object con = ts.m_db.getCon(m_env.m_defPool);
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String eid = p.getValue("eid");
		String eclassid = m_env.getExternalEClass(eid);
		String func = p.getValue("func");
		asysParmResult res = new asysParmResult();
		
		int ret = m_env.m_defsEClass.getUserFuncParmResults(con, eclassid, func, res, err);
		setDbEClassResults(ret, res, ts, err, "USER_ANY");
	}
	
	private void handleExecuteFunc(asysTransState ts)
	{
		// Execute eclass function
		
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null)
		{
			ts.m_db.m_needPool = m_env.m_dbPool;
			ts.m_state = 1;
			return;
		}
		
		Object dcon = ts.m_db.getCon(m_env.m_defPool);
		StringBuffer err = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String eid = p.getValue("eid");
		String shortId = m_env.convertExternalId(eid);
		String eclassid = m_env.getExternalEClass(eid);
		String func = p.getValue("func");
		asysParmList parms = (asysParmList)ts.m_trans.m_data;
		StringBuffer statement = new StringBuffer();
		StringBuffer instAuth = new StringBuffer();
		StringBuffer eclassAuth = new StringBuffer();
		StringBuffer userSClass = new StringBuffer();
		StringBuffer sClassStmt = new StringBuffer();
		// Returns the function statement, the auth names for instance and class level, the
		// class-level security class and the row-level security statement.
		int ret = m_env.m_defsEClass.getEClassFunction(dcon, eclassid, func, statement, instAuth, eclassAuth, userSClass, sClassStmt, err);
		if (ret != 0)
		{
			setDbEClassResults(ret, null, ts, err, "");
			return;
		}
		
		// The class-level check runs only when both an auth name and a security class are defined.
		if (eclassAuth.length() > 0 && userSClass.length() > 0)
		{
			String sclass = userSClass.toString();
			String auth1 = eclassAuth.toString();
			asysTransState.authToken at = ts.m_auth.getAccessToken(sclass, auth1);
			if (at == null)
			{
				ts.m_auth.addAccessToken(sclass, auth1);
				ts.m_state = 7;
				return;
			}
		}
		
		Hashtable keyVals = new Hashtable();
		parseEidKeys(shortId, keyVals);
		
		StringBuffer sClass = new StringBuffer();
		if (!getDerivedSecurity((Connection)con, keyVals, sClassStmt.toString(), sClass, err))
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6506;
			ts.m_resDefMsg = "Error getting derived security class for element %1 (%2).";
			ts.m_resIns1 = p.getValue("eid");;
			ts.m_resIns2 = err.toString();
			ts.m_state = 8;
			return;
		}
		
		// The instance-level check uses the security class derived from this element's row and
		// runs only when both that class and an instance auth name exist.
		if (sClass.length() > 0 && instAuth.length() > 0)
		{
			asysTransState.authToken at = ts.m_auth.getAccessToken(sClass.toString(), instAuth.toString());
			if (at == null)
			{
				ts.m_auth.addAccessToken(sClass.toString(), instAuth.toString());
				ts.m_state = 7;
				return;
			}
		}
		
		Hashtable parmVals = new Hashtable();
		// Call parameters become a name-to-value table for @name@ placeholders; a repeated name
		// keeps its last value.
		for (int i = 0; i < parms.count(); i++)
		{
			asysParmNameValue nv = (asysParmNameValue)parms.get(i);
			parmVals.put(nv.m_name, nv.m_value);
		}
		Vector binds = new Vector();
		// Both tables are passed, so $key$ takes the element's key values and @name@ takes the
		// call parameters.
		String sql = prepareSubstitues(statement.toString(), keyVals, parmVals, binds);

		try
		{
			PreparedStatement s = prepareBound((Connection)con, sql, binds);
			s.executeUpdate();
			s.close();
		}
		catch (Exception se)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6505;
			ts.m_resDefMsg = "Error executing a custom database function - %1 (%2).";
			ts.m_resIns1 = "element " + eid + ", function " + func;
			ts.m_resIns2 = se.getMessage();
			ts.m_state = 8;
			return;
		}
		
		// The data pool is marked for commit only after the update succeeds; the error path
		// returns before this.
		ts.setPoolCommit(m_env.m_dbPool);
		ts.m_state = 8;
	}
	
	private void setDbIndexResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
	{
		// Maps the return code of a search-definition call onto the transaction state.
		if (ret == defsSearch.NEEDCON)
		{
			// Not connected.
			ts.m_state = 1;
			// When the definition connection exists the missing one must be the main pool, so that
			// pool is requested instead.
			Object con = ts.m_db.getCon(m_env.m_defPool);
			if (con == null)
				ts.m_db.m_needPool = m_env.m_defPool;
			else
				ts.m_db.m_needPool = m_env.m_mainPool;
		}
		else if (ret == defsSearch.DBERROR)
		{
			// Database access error
			ts.m_resRcode = 3;
			ts.m_resReason = 6501;
			ts.m_resDefMsg = "Error accessing the database index definition tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
		else
		{
			// A success code with no result, as on error paths passing null, ends at state 8 with
			// no data.
			if (res != null)
			{
				ts.m_resData = res;
				ts.m_auth.addFilterResToken(access);
				ts.m_state = 7;
			}
			else
				ts.m_state = 8;
		}
	}

	private void setDbEClassResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access)
	{
		// The element class definitions use only the definition pool, so that is always the pool
		// requested.
		if (ret == defsEClass.NEEDCON)
		{
			// Not connected.
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_defPool;
		}
		else if (ret == defsEClass.DBERROR)
		{
			// Database access error
			ts.m_resRcode = 3;
			ts.m_resReason = 6502;
			ts.m_resDefMsg = "Error accessing the database eclass definition tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
		else
		{
			if (res != null)
			{
				ts.m_resData = res;
				ts.m_auth.addFilterResToken(access);
				ts.m_state = 7;
			}
			else
				ts.m_state = 8;
		}
	}
	
	/**
	 * Builds "ourId::key==value//key==value::eClass"; with id GW1, key columns CUST=7 and ORD=12
	 * and class E it gives "GW1::CUST==7//ORD==12::E".
	 */
	private String makeElementId(Vector vals, Vector outFlds, Vector outKeys, String eClass)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(m_env.m_ourId);
		ret.append("::");

		int keys = 0;
		for (int i = 0; i < outFlds.size(); i++)
		{
			// outKeys must have one entry per entry of outFlds, in the same order.
			String isKey = (String)outKeys.elementAt(i);
			if (isKey.equals("1"))
			{
				if (keys > 0)
					ret.append("//");
				String fld = (String)outFlds.elementAt(i);
				ret.append(fld);
				ret.append("==");
				ret.append((String)vals.elementAt(i));
				keys++;
			}
		}
		ret.append("::");
		ret.append(eClass);

		return(ret.toString());
	}
	
	/**
	 * Concatenates the values of the flagged security-class columns with no separator, so flagged
	 * values "A" and "B" give "AB"; no flagged column gives "".
	 */
	private String makeSClass(Vector vals, Vector outFlds, Vector outSClass)
	{
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < outFlds.size(); i++)
		{
			String isSClass = (String)outSClass.elementAt(i);
			if (isSClass.equals("1"))
				ret.append((String)vals.elementAt(i));
		}
		return(ret.toString());
	}
	
	/**
	 * Splits "CUST==7//ORD==12" into CUST->7 and ORD->12; each segment must contain "==", and a
	 * repeated key keeps its last value.
	 */
	private void parseEidKeys(String eid, Hashtable keyVals)
	{
		int pos = eid.indexOf("//");
		while (pos > 0)
		{
			String tmp = eid.substring(0, pos);
			int pos2 = tmp.indexOf("==");
			keyVals.put(tmp.substring(0, pos2), tmp.substring(pos2 + 2, tmp.length()));
			eid = eid.substring(pos + 2, eid.length());
			pos = eid.indexOf("//");
		}
		
		pos = eid.indexOf("==");
		keyVals.put(eid.substring(0, pos), eid.substring(pos + 2, eid.length()));
	}
	
	private String doSubstitues(String stmt, String delim, Hashtable keyVals)
	{
		StringBuffer ret = new StringBuffer();
		int pos = stmt.indexOf(delim);
		boolean inSub = false;
		while (pos >= 0)
		{
			if (inSub == false)
			{
				ret.append(stmt.substring(0, pos));
				stmt = stmt.substring(pos + 1, stmt.length());
				inSub = true;
			}
			else
			{
				String fromKey = stmt.substring(0, pos);
				ret.append((String)keyVals.get(fromKey));
				stmt = stmt.substring(pos + 1, stmt.length());
				inSub = false;
			}
			pos = stmt.indexOf(delim);
		}
		ret.append(stmt);
		return(ret.toString());
	}
	
	private String prepareSubstitues(String stmt, Hashtable keyVals, Hashtable parmVals, Vector binds)
	{
		StringBuffer ret = new StringBuffer();
		int i = 0;
		while (i < stmt.length())
		{
			char c = stmt.charAt(i);
			// '$' uses the key table and '@' the parameter table; a null table or a missing
			// closing delimiter leaves the character as plain text.
			Hashtable vals = (c == '$') ? keyVals : ((c == '@') ? parmVals : null);
			int end = (vals != null) ? stmt.indexOf(c, i + 1) : -1;
			if (end < 0)
			{
				ret.append(c);
				i++;
				continue;
			}
			String key = stmt.substring(i + 1, end);
			// When the placeholder sits between single quotes, both quotes are dropped, since the
			// bound value needs none.
			boolean quoted = ret.length() > 0 && ret.charAt(ret.length() - 1) == '\''
				&& end + 1 < stmt.length() && stmt.charAt(end + 1) == '\'';
			if (quoted)
				ret.setLength(ret.length() - 1);
			ret.append('?');
			// Values are added in placeholder order, which is the order prepareBound binds them.
			binds.addElement(vals.get(key));
			i = quoted ? end + 2 : end + 1;
		}
		return(ret.toString());
	}
	
	/**
	 * Binds each value as a string to ? positions 1, 2, ... in vector order.
	 */
	private PreparedStatement prepareBound(Connection con, String sql, Vector binds) throws SQLException
	{
		PreparedStatement s = con.prepareStatement(sql);
		for (int i = 0; i < binds.size(); i++)
			s.setString(i + 1, (String)binds.elementAt(i));
		return(s);
	}
	
	/**
	 * Replaces each delimiter with a space, stepping 2 characters past it, so delim must be 2
	 * characters long: "CUST==7//ORD==12" gives "CUST 7//ORD 12".
	 */
	private String makeDescr(String id, String delim)
	{
		StringBuffer ret = new StringBuffer();
		int pos = id.indexOf(delim);
		while (pos >= 0)
		{
			ret.append(id.substring(0, pos));
			ret.append(" ");
			id = id.substring(pos + 2, id.length());
			pos = id.indexOf(delim);
		}
		ret.append(id);
		return(ret.toString());
	}
	
	/**
	 * Splits on commas and trims each part, so "2, 8" gives ["2", "8"].
	 */
	private Vector parseParms(String parms)
	{
		Vector ret = new Vector();
		StringTokenizer st = new StringTokenizer(parms, ",");
        while (st.hasMoreTokens())
        {
        	String tok = st.nextToken();
        	tok = tok.trim();
           	ret.addElement(tok);
        }
		return(ret);
	}

	/**
	 * An empty statement succeeds and leaves sClass untouched; otherwise the statement runs with
	 * the element's keys bound.
	 */
	private boolean getDerivedSecurity(Connection con, Hashtable eidKeys, String sClassStmt, StringBuffer sClass, StringBuffer err)
	{
		if (sClassStmt.length() == 0)
			return(true);
		Vector binds = new Vector();
		String sql = prepareSubstitues(sClassStmt, eidKeys, null, binds);

		try
		{
			PreparedStatement s = prepareBound(con, sql, binds);
			ResultSet rs = s.executeQuery();
			// The first column of every returned row is trimmed and appended, so two rows "A" and
			// "B" give "AB"; no rows give "".
			while (rs.next())
			{
				String colVal = rs.getString(1);
				if (colVal == null)
					colVal = "";
				colVal = colVal.trim();
				sClass.append(colVal);
			}
			rs.close();
			s.close();
			return(true);
		}
		catch (Exception se)
		{
			// Any failure puts its message in err and returns false, and the caller reports it
			// with reason 6506.
			err.append(se.getMessage());
			return(false);
		}
	}	
}
