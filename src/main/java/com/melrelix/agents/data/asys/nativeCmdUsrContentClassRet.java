/*
 * Handles user commands about content classes: listing them, reading or changing an element's
 * class, and listing every element stored on a volume. handleCClassTrans dispatches on the
 * subcommand. Handlers that need the main pool set state 1 and name that pool when no connection
 * is available. Element handlers check the caller's access against the element's user system class
 * through beenAuthorized before touching the tables. setUnicode should be called before any
 * handler, because the database type and table prefix it sets are passed to the SQL helpers.
 */
package com.melrelix.agents.data.asys;

import com.melrelix.agents.asysLogIF;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.util.asysListSpool;

import java.sql.Connection;
import java.sql.ResultSet;

public class nativeCmdUsrContentClassRet {
	private nativeMain				m_env;
	private boolean					m_isUnicode;
	private int						m_dbType;
	private String					m_prefix = "";
	private asysLogIF				m_log;

	public nativeCmdUsrContentClassRet(nativeMain env) {
		m_env = env;}
	public void setUnicode(boolean isUnicode, int dbType, String prefix) {m_isUnicode=isUnicode;m_dbType=dbType;m_prefix=prefix;}
	public void setLog(asysLogIF log) {m_log = log;}

	/**
	 * Subcommands not listed leave ts untouched.
	 */
	public void handleCClassTrans(asysTransState ts, asysParmHashtable p) {
		switch (p.m_subCmd) {
		case asysCmnd.NATIVE_USR_GETCONTENTCLASSES:	handleGetContentClasses(ts,p);	break;
		case asysCmnd.NATIVE_USR_GETELEMENTCCLASS:	handleGetElementCClass(ts,p);	break;
		case asysCmnd.NATIVE_USR_UPDELEMENTCCLASS:	handleUpdElementCClass(ts,p);	break;
		case asysCmnd.NATIVE_USR_GETELEMENTSBYVOL:	this.handleGetElementsByVol(ts, p); break;
		}
	}

	private void handleGetContentClasses(asysTransState ts, asysParmHashtable p) {
		// The content-pool connection is passed on without a null check; setCClassResults turns a
		// return code of 1 into a request for that pool.
		Object con = ts.m_db.getCon(m_env.m_dbPool_Content);
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();
		int ret = m_env.m_cclasses.getUserResults(con,res,err);
		setCClassResults(ret,res,ts,err,"USER_ANY");
	}

	private void handleGetElementCClass(asysTransState ts, asysParmHashtable p) {
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		// State 1 with m_needPool records which pool's connection is still needed for this
		// request.
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;}

		StringBuffer err = new StringBuffer();
		String eid = p.getValue("eid");
		eid = nativeCmdUsrElement.convertExternalId(eid);
		String userSClass = m_env.m_cmdUserElement.getElementSClass(ts,eid,err);
		// An empty system class ends the handler, leaving ts as the element lookup set it.
		if (userSClass.length() == 0)
			return;
		if (!m_env.beenAuthorized(ts,eid,userSClass,"USER_VIEW"))
			return;
		StringBuffer cclass = new StringBuffer();
		StringBuffer fsize = new StringBuffer();
		StringBuffer cdate = new StringBuffer();
		// The class, size and creation date are written back into the request's own parameter
		// table, which is returned as the result parameters.
		if (nativeSql.getElementCClass((Connection)con,eid,cclass,fsize,cdate,m_dbType,m_prefix,err)) {
			p.setValue("cclass",cclass.toString());
			p.setValue("fsize", fsize.toString());
			p.setValue("cdate", cdate.toString());
			ts.m_resParm = p;
		} else {
			ts.m_resRcode = 3;
			ts.m_resReason = 6715;
			ts.m_resDefMsg = "Error reading or accessing the asysContentElement table. (%1).";
			ts.m_resIns1 = err.toString();
		}
		ts.m_state = 8;
	}

	/**
	 * Two checks apply: USER_UPDATE on the element's own user class, then USER_ANY on the user
	 * class behind the target content class.
	 */
	private void handleUpdElementCClass(asysTransState ts, asysParmHashtable p) {
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;}

		StringBuffer err = new StringBuffer();
		String eid = p.getValue("eid");
		eid = nativeCmdUsrElement.convertExternalId(eid);
		String userSClass = m_env.m_cmdUserElement.getElementSClass(ts,eid,err);
		if (userSClass.length() == 0)
			return;
		if (!m_env.beenAuthorized(ts,eid,userSClass,"USER_UPDATE"))
			return;

		// Get the user sclass of the content class
		String cclass = p.getValue("cclass");
		Object ccon = ts.m_db.getCon(m_env.m_dbPool_Content);
		String uClass = m_env.m_cclasses.getUserSClass(ccon,cclass,err);
		// An empty class with no error text gives code 1, which asks for a content-pool
		// connection; with error text it gives code 2, which reports error 6728.
		if (uClass.length() == 0) {
			int tmpRet = 2;
			if (err.length() == 0)
				tmpRet = 1;
			setCClassResults(tmpRet,null,ts,err,"");
			return;
		}
		if (!m_env.beenAuthorized(ts,eid,uClass,"USER_ANY"))
			return;
		if (!nativeSql.updElementCClass((Connection)con,eid,cclass,m_isUnicode,m_prefix,err)) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6779;
			ts.m_resDefMsg = "Error updating an element content class in either the asysContentElement tables (%1).";
			ts.m_resIns1 = err.toString();
		} else {
			// The main pool is marked for commit only when the update succeeded.
			ts.setPoolCommit(m_env.m_dbPool);
		}
		ts.m_state = 8;
	}

	/**
	 * Reads the volume's elements in batches. Each query starts after lastEid, which moves to the
	 * last element ID read. The loop stops after a query returns no rows.
	 */
	private void handleGetElementsByVol(asysTransState ts, asysParmHashtable p) {
		Object con = ts.m_db.getCon(m_env.m_dbPool);
		if (con == null) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
			return;}

		asysListSpool spool = null;
		asysParmResult dres = null;
		asysParmHashtable pRet = null;
		StringBuffer err = new StringBuffer();
		String vid = p.getValue("vid");
		// The starting key is a string of spaces, so the first query begins before any real
		// element ID.
		String lastEid = "                ";
		boolean finished = false;
		boolean firstPass = true;
		int totalRecs = 0;
		while (!finished) {
			nativeSqlResult res = new nativeSqlResult();
			boolean ok = nativeSql.getElementsByVol((Connection) con,vid,lastEid,
					res,m_dbType,m_prefix,err);
			if (!ok) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6811;
				ts.m_resDefMsg = "Error accessing the asysContentElement table (%1).";
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				return;
			}
			// The column list, the parameter table and the 200-row list spool are set up once, on
			// the first batch, even if no rows come back.
			if (firstPass) {
				dres = new asysParmResult();
				dres.getColumnList().setValues("ELEMENTID","VOLUMEID","FILEKEY","FILESIZE","CREATEDATE","LASTACCESS","CONTENTTYPE","CONTENTCLASSID","ECLASSID");
				dres.getColumnClass().setValues("","","","","","","","","");
				pRet = p;
				pRet.setValue("rowsize", "200");
				spool = m_env.m_kernal.m_listMngr.createList(200, "");
				pRet.setValue("listid", spool.m_listId);
				spool.setColInfo(dres.getColumnList(),dres.getColumnClass());
				ts.m_resParm = pRet;
				firstPass = false;
			}
			ResultSet rs = res.m_resSet;
			try {
				// finished is set false by any row, so another batch is fetched until a query
				// returns nothing. For example, if IDs A..C are read, the next query starts after
				// C.
				finished = true;
				while(rs.next()) {
					finished = false;
					totalRecs++;
					asysParmVector row = new asysParmVector();
					String elementId = rs.getString(1).trim();
					String volumeId = rs.getString(2).trim();
					String fileKey = rs.getString(3).trim();
					String fileSize = rs.getString(4).trim();
					String createDate = rs.getString(5).trim();
					String lastAccess = rs.getString(6).trim();
					String contentType = rs.getString(7);
					String contentClassId = rs.getString(8);
					String eClassId = rs.getString(9).trim();
					String externalId = m_env.m_cmdUserElement.convertInternalId(elementId,eClassId);
					// The content type and class may be null and become empty strings; the other
					// columns are trimmed directly.
					if (contentType == null)
						contentType = "";
					else
						contentType = contentType.trim();
					if (contentClassId == null)
						contentClassId = "";
					else
						contentClassId = contentClassId.trim();
					row.setValues(externalId,eClassId,elementId,volumeId,fileKey,fileSize,createDate,lastAccess,
							contentType,contentClassId,eClassId);

					if (!spool.addRow(row)) {
						ts.m_resRcode = 3;
						ts.m_resReason = 6723;
						ts.m_resDefMsg = "An error occurred spooling search results to a server file (%1).";
						ts.m_resIns1 = spool.m_lastError;
						ts.m_state = 8;
						spool.setLastRow();
						m_env.m_kernal.m_listMngr.closeList(spool.m_listId);
						rs.close();
						res.m_statement.close();
						return;
					}
					// The key advances only after a row has been spooled.
					lastEid = elementId;
				}
				rs.close();
				res.m_statement.close();
			} catch (Exception e) {
				ts.m_resRcode = 3;
				ts.m_resReason = 6812;
				ts.m_resDefMsg = "Error accessing the asysContentElement table result set (%1).";
				// The exception text is appended to any text the SQL helper already wrote into
				// err.
				err.append(" " + e.getMessage());
				ts.m_resIns1 = err.toString();
				ts.m_state = 8;
				if (spool != null) {
					spool.setLastRow();
					m_env.m_kernal.m_listMngr.closeList(spool.m_listId);
				}
				try {
					rs.close();
					res.m_statement.close();
				} catch (Exception e2) {}
				return;
			}
		}
		if (pRet != null)
			pRet.setValue("totalrecs", Integer.toString(totalRecs));
		// The returned result holds only column definitions; the rows are in the spool named by
		// listid.
		ts.m_resData = dres;
		ts.m_state = 8;
		if (spool != null)
			spool.setLastRow();
	}

	public boolean beforeRetrieve(asysTransState ts, nativeTrans nt) {
		return true;
	}

	/**
	 * Maps a helper's return code: 1 asks for a content-pool connection; 2 reports error 6728;
	 * otherwise a non-null result is returned with a filter token for the given access and state
	 * 7, and a null result just sets state 8.
	 */
	private void setCClassResults(int ret, asysParmResult res, asysTransState ts, StringBuffer err, String access) {
		if (ret==1) {
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool_Content;
		} else if (ret==2) {
			ts.m_resRcode = 3;
			ts.m_resReason = 6728;
			ts.m_resDefMsg = "Error accessing the content class or state definition tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		} else if (res != null) {
			ts.m_resData = res;
			ts.m_auth.addFilterResToken(access);
			ts.m_state = 7;
		} else {
			ts.m_state = 8;
		}
	}

}
