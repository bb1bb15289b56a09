/*
 * Builds and runs a SQL query for elements whose attributes match a list of criteria fields. The
 * query can be limited to the contents of given static containers and ordered by element ID or
 * description. Validators check the operators, connectors and sort directions placed into the SQL
 * as they are, and quoteSql doubles quotes in literal values. Rows are written to a list spool, or
 * kept in memory and passed to filterResults when the request is a list. setUnicode must run
 * before handleSearch, because it is what sets m_env.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class nativeCmdUsrIndexAttrs {
	private nativeMain				m_env;
	private boolean					m_isUnicode;
	private int						m_dbType;
	private String					m_prefix = "";

	public nativeCmdUsrIndexAttrs() {}
	public void setUnicode(nativeMain env, boolean isUnicode, int dbType, String pre) {m_env=env;m_isUnicode=isUnicode;m_dbType=dbType;m_prefix=pre;}

	// Escapes single quotes for use inside a SQL string literal.
	private static String quoteSql(String value) {
		// For example, O'Brien becomes O''Brien, so the quote cannot end the literal.
		return value == null ? null : value.replace("'", "''");
	}

	// Accepts the SQL comparison operators used between an attribute value and its criterion.
	static boolean isComparison(String oper) {
		// For example, "<=" and "NOT  LIKE" are accepted; "between" is rejected.
		return oper != null && oper.trim().matches("(?i)=|<>|!=|<|>|<=|>=|(not\\s+)?like");
	}

	// Accepts logical connectors (and, or, not) and grouping parentheses.
	private static boolean isConnector(String oper) {
		// Null, an empty string, "and", ") or (" and "and not" all match; anything else, such as a
		// semicolon, is rejected.
		return oper == null || oper.matches("(?i)[\\s()]*((and|or|not)\\b[\\s()]*)*");
	}

	// Accepts an optional sort direction.
	static boolean isSortDirection(Object dir) {
		// Accepts only strings; "", " desc " and "ASC" match, and non-string values are rejected.
		return dir instanceof String && ((String) dir).matches("(?i)\\s*(asc|desc)?\\s*");
	}

	private static void setCriteriaError(asysTransState ts, String value) {
		ts.m_resRcode = 3;
		ts.m_resReason = 6783;
		ts.m_resDefMsg = "Database error searching element attributes (%1).";
		ts.m_resIns1 = "Invalid search criteria: " + value;
		ts.m_state = 8;
	}

	public void handleSearch(Object con, asysTransState ts, asysParmHashtable p, asysParmList d,
			asysListMngr lMngr, Vector subFolders, Hashtable extraOrderByHash) {
		String nextOper = "";
		StringBuffer sql = new StringBuffer();
		sql.append("select * from " + m_prefix + "asysElement where ");
		// Add in additional subFolders in ("parentid")
		if (subFolders != null && subFolders.size() > 0) {
			if (subFolders.size() == 1) {
				sql.append("ElementId in (select ContentId from " + m_prefix + "asysStaticContainer where ElementId='" + quoteSql((String) subFolders.get(0)) + "') and ");
			} else {
				sql.append("ElementId in (select ContentId from " + m_prefix + "asysStaticContainer where ElementId='" + quoteSql((String) subFolders.get(0)) + "'");
				for (int i = 1; i < subFolders.size(); i++) {
					sql.append(" or ");
					sql.append("ElementId='" + quoteSql((String) subFolders.get(i)) + "'");
				}
				sql.append(") and ");
			}
		}
		// Now add in search criteria
		for (int i=0;i<d.count();i++) {
			asysParmField fld = (asysParmField)d.get(i);
			if (!isConnector(fld.m_oper)) {
				setCriteriaError(ts, fld.m_oper);
				return;
			}
			if (!fld.m_col.equals("")) {
				if (nextOper.length() > 0)
					sql.append(" " + nextOper + " ");
				sql.append("ElementId in (select ElementId from " + m_prefix + "asysElementAttr where AttrName=");
				if (m_dbType == 1 && m_isUnicode)
					sql.append("N'");
				else
					sql.append("'");
				sql.append(quoteSql(fld.m_col));
				sql.append("' and AttrValue ");
				// An empty value becomes "is null" except for database types 1 and 4, and then the
				// operator is not checked.
				if (fld.m_value.length() <= 0 && m_dbType!=1 && m_dbType!=4) {
					sql.append(" is null ");
				} else {
					if (!isComparison(fld.m_colOper)) {
						setCriteriaError(ts, fld.m_colOper);
						return;
					}
					sql.append(fld.m_colOper.trim());
					// Database type 1 with Unicode enabled uses N-prefixed literals for both the
					// name and the value.
					if (m_dbType == 1 && m_isUnicode)
						sql.append(" N'");
					else
						sql.append(" '");
					sql.append(quoteSql(fld.m_value));
					sql.append("' ");
				}
				sql.append(")");
				nextOper = fld.m_oper;
			} else
				sql.append(fld.m_oper);
		}

		// Get Order By Columns
		String orderBy = "";
		// $CREATEDATE$ sorts by ElementId and comes before $DESCR$, which sorts by Descr; each
		// direction is validated before use.
		if (extraOrderByHash != null && extraOrderByHash.size() > 0) {
			boolean isExistHead = false;
			Object tmpObj=extraOrderByHash.get("$CREATEDATE$");
			if (tmpObj != null && !isSortDirection(tmpObj)) {
				setCriteriaError(ts, String.valueOf(tmpObj));
				return;
			}
			if (tmpObj != null) {
				orderBy += " order by ElementId " + (String)tmpObj;
				isExistHead = true;
			}
			tmpObj=extraOrderByHash.get("$DESCR$");
			if (tmpObj != null && !isSortDirection(tmpObj)) {
				setCriteriaError(ts, String.valueOf(tmpObj));
				return;
			}
			if (tmpObj != null) {
				if (!isExistHead)
					orderBy += " order by Descr " + (String)tmpObj;
				else
					orderBy += ", Descr " + (String)tmpObj;
			}
		}
		if (orderBy.length() > 0) {
			sql.append(orderBy);
		}

		boolean islist = false;
		if (p.getValue("islist").equals("1"))
			islist = true;

		m_env.m_stats.update("Searches", 1);

		// Setup list spool for storing result
		asysListSpool spool = null;
		int totalRecs = 0;
		StringBuffer err = new StringBuffer();
		asysParmResult res = new asysParmResult();
		res.getColumnList().setValues("ELEMENTID","DESCR","USERSCLASS", "ECLASSID");
		res.getColumnClass().setValues("","","","");
		asysParmHashtable pRet = new asysParmHashtable();
		pRet.setValue("rowsize", "200");
		// List requests keep rows in memory; other requests stream rows into a 160-row spool with
		// USER_ANY access.
		if (islist) {
			pRet.setValue("listid","");
		} else {
			spool = lMngr.createList(160, "USER_ANY");
			pRet.setValue("listid", spool.m_listId);
			spool.setColInfo(res.getColumnList(),res.getColumnClass());
		}
		ts.m_resParm = pRet;

		try {
			Statement s = ((Connection)con).createStatement();
			ResultSet rs = s.executeQuery(sql.toString());
			while(rs.next()) {
				totalRecs++;
				asysParmVector row = new asysParmVector();
				// The columns of "select *" are read by position, so the first four columns of
				// asysElement must be the ID, description, user class and element class.
				String internalId = rs.getString(1).trim();
				String descr = rs.getString(2).trim();
				String userSClass = rs.getString(3).trim();
				String eClassId = rs.getString(4).trim();
				String externalId = m_env.m_cmdUserElement.convertInternalId(internalId,eClassId);
				row.setValues(externalId,userSClass,internalId,descr, userSClass, eClassId);

				if (spool != null) {
					if (!spool.addRow(row)) {
						ts.m_resRcode = 3;
						ts.m_resReason = 6723;
						ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
						ts.m_resIns1 = spool.m_lastError;
						ts.m_state = 8;
						spool.setLastRow();
						lMngr.closeList(spool.m_listId);
						rs.close();
						s.close();
						return;
					}
				} else {
					res.add(row);
				}
			}
			rs.close();
			s.close();
		} catch (SQLException se) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6783;
			ts.m_resDefMsg = "Database error searching element attributes (%1).";
			ts.m_resIns1 = se.getMessage();
			ts.setAllPoolRollback();
			ts.m_state = 8;
			if (spool != null) {
				spool.setLastRow();
				lMngr.closeList(spool.m_listId);
			}
			return;
		}
		pRet.setValue("totalrecs", Integer.toString(totalRecs));
		// Spooled results are returned directly; in-memory list results go through filterResults
		// with USER_ANY access.
		if (spool != null) {
			ts.m_resData = res;
			ts.m_state = 8;
			spool.setLastRow();
		} else {
			m_env.filterResults((Connection)con, ts, res, "USER_ANY");
		}
	}

}
