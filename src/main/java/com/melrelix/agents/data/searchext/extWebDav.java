/*
 * Sends one WebDAV or HTTP request for a transaction through the parent extSearch and prepares its
 * result. handleWebDav reads the "method" parameter and picks a handler. Each handler reads its
 * target and options from the transaction's parameter table. It may also take extra headers from
 * m_data when that is exactly an asysParmHashtable, or a request body when it is exactly an
 * asysParmNameValue. It builds NVPair headers with buildHeader and calls handleRequest. On a zero
 * code it calls setReturnData; GET, PUT, MKCOL and MOVE first reshape the result list in
 * ts.m_resData.
 */
package com.melrelix.agents.data.searchext;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Fields are set only by the constructor, so every per-request value comes from the asysTransState
 * passed to each handler.
 */
public class extWebDav {

	/**
	 * Every handler goes through this parent: buildHeader turns a name/value table (or null) into
	 * headers, handleRequest sends the request, and setReturnData runs only after a zero result.
	 */
	protected extSearch m_parent = null;
	protected extUtil m_extUtil = null;
	
	/**
	 * Neither reference is checked, so a null parent makes every handler throw at its first
	 * m_parent call.
	 */
	public extWebDav(extSearch parent, extUtil eutil) {
		m_parent = parent;
		m_extUtil = eutil;
	}
	
	/**
	 * The method name is matched case-insensitively, so "propfind" also reaches handlePropFind. An
	 * unmatched name sends nothing, leaves err untouched and returns EXT_INV_HTTP_METHOD.
	 */
	protected int handleWebDav(asysTransState ts, asysListMngr lMngr, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szMethod = p.getValue("method");
		int rCode;
		
		if (szMethod.equalsIgnoreCase("OPTIONS")) {
			rCode = handleOptions(ts, err);
		} else if (szMethod.equalsIgnoreCase("PROPFIND")) {
			rCode = handlePropFind(ts, err);
		} else if (szMethod.equalsIgnoreCase("SEARCH")) {
			rCode = handleSearchDASL(ts, err);
		} else if (szMethod.equalsIgnoreCase("PROPPATCH")) {
			rCode = handlePropPatchWebdav(ts, err);
		} else if (szMethod.equalsIgnoreCase("GET")) {
			rCode = handleGet(ts, err);
		} else if (szMethod.equalsIgnoreCase("PUT")) {
			rCode = handlePut(ts, err);
		} else if (szMethod.equalsIgnoreCase("DELETE")) {
			rCode = handleDelete(ts, err);
		} else if (szMethod.equalsIgnoreCase("COPY")) {
			rCode = handleCopy(ts, err);
		} else if (szMethod.equalsIgnoreCase("MKCOL")) {
			rCode = handleMkcol(ts, err);
		} else if (szMethod.equalsIgnoreCase("LOCK")) {
			rCode = handleLock(ts, err);
		} else if (szMethod.equalsIgnoreCase("UNLOCK")) {
			rCode = handleUnlock(ts, err);
		} else if (szMethod.equalsIgnoreCase("MOVE")) {
			rCode = handleMove(ts, err);
		} else if (szMethod.equalsIgnoreCase("HEAD")) {
			rCode = handleHead(ts, err);
		} else if (szMethod.equalsIgnoreCase("POST")) {
			rCode = handlePost(ts, err);
		} else if (szMethod.equalsIgnoreCase("TRACE")) {
			rCode = handleTrace(ts, err);
		} else if (szMethod.equalsIgnoreCase("CONNECT")) {
			rCode = handleConnect(ts, err);
		} else {
			// unsupported method
			rCode = extConstant.EXT_INV_HTTP_METHOD;
		}
		
		return rCode;
	}
	
	protected int handleOptions(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		asysParmHashtable pData = null;
		
		// The class name is compared exactly, so a subclass of asysParmHashtable fails the test
		// and the request goes out with no extra headers.
		if ((ts.m_trans.m_data != null) &&
				(ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable"))) {
			pData = (asysParmHashtable) ts.m_trans.m_data;
		}
		
		NVPair[] hdrs = m_parent.buildHeader(pData);
		int rc = m_parent.handleRequest(ts, szHref, "OPTIONS", hdrs, null, err);
		
		// On a nonzero code setReturnData is skipped and the code is returned unchanged.
		if (rc == 0){
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handlePropFind(asysTransState ts, StringBuffer err) {
		int rc = 0;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szDepth = p.getValue("depth");
		asysParmNameValue pnv = null;
		
		if ((ts.m_trans.m_data != null) &&
			(ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue"))) {
			pnv = (asysParmNameValue) ts.m_trans.m_data;
		}
		
		byte[] bBody = null;
		asysParmHashtable pht = null;
		
		// Only 0, 1 or infinity in any case produce a Depth header, sent in the caller's spelling:
		// "INFINITY" goes out as "INFINITY", while "2" or a missing value sends no Depth header.
		if ((szDepth != null) && (szDepth.equals("0")||szDepth.equals("1")||szDepth.equalsIgnoreCase("infinity"))) {
			pht = new asysParmHashtable();
			pht.setValue("Depth", szDepth);
		}
		if (pnv != null) {
			// The body is the name/value's value encoded as UTF-8; if encoding throws, bBody stays
			// null and the request is sent without a body.
			try { bBody = pnv.m_value.getBytes("UTF-8"); } catch (Exception e) { }
		}
		
		NVPair[] hdrs = m_parent.buildHeader(pht);
		// The label given to handleRequest is PROPFINDWEBDAV, not the bare method name.
		rc = m_parent.handleRequest(ts, szHref, "PROPFINDWEBDAV", hdrs, bBody, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handlePropPatchWebdav(asysTransState ts, StringBuffer err) {
		int rc = 0;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		asysParmNameValue pnv = null;
		
		if ((ts.m_trans.m_data != null) &&
			(ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue"))) {
			pnv = (asysParmNameValue) ts.m_trans.m_data;
		}

		String szHref = p.getValue("source");  
		// Without a name/value body no request is sent and EXT_NO_PROPERTY is returned.
		if (pnv == null) {
			// no request body supplied
			rc = extConstant.EXT_NO_PROPERTY;
		} else {
			byte[] bBody = null;
			try { bBody = pnv.m_value.getBytes("UTF-8"); } catch (Exception e) {}
			// buildHeader gets null here, and m_data is read only as a body, so this request
			// carries no extra headers.
			NVPair[] hdrs = m_parent.buildHeader(null);
			rc = m_parent.handleRequest(ts, szHref, "PROPPATCHWEBDAV", hdrs, bBody, err);
			if (rc == 0) m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleGet(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szLocalFile = p.getValue("localfile");
		asysParmHashtable pData = null;
		
		if ((ts.m_trans.m_data != null) &&
				(ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable"))) {
			pData = (asysParmHashtable) ts.m_trans.m_data;
		}
		
		NVPair[] hdrs = m_parent.buildHeader(pData);
		int rc = m_parent.handleRequest(ts, szHref, "GET", hdrs, null, err);
		
		if (rc == 0) { 
			asysParmList pl = (asysParmList) (ts.m_resData);
			if (pl != null) {
				// Row 0 of the result list holds the local file name in column 0 and a size string
				// in column 1; pf.m_size is taken from file.length() instead.
				Vector v = (Vector) pl.m_items.get(0);
				String szFileName = (String) v.get(0);
				String szFileSize = (String) v.get(1);
				// result data is returned as a file
				ts.m_resDatType = 3;
				asysParmFile pf = new asysParmFile();
				try {
					File file = new File(szFileName);
					// The opened stream goes to pf and becomes the response payload; this method
					// does not close it.
					FileInputStream fis = new FileInputStream(file);
					pf.m_srcFile = szFileName;
					pf.setStream(fis);
					pf.m_size = file.length();
					pf.m_localFile = szLocalFile;
					// Index 0 is removed twice because the size column shifts down after the first
					// removal; both go before setReturnData runs.
					v.removeElementAt(0);
					v.removeElementAt(0);
					m_parent.setReturnData(ts);
					// After setReturnData the remaining list moves to m_resParm and the file
					// descriptor takes its place as m_resData.
					ts.m_resParm = (asysParmList)ts.m_resData;
					ts.m_resData = pf;
				} catch ( FileNotFoundException fnfe ) {
					err.append(szFileName);
					rc = extConstant.EXT_FILE_NOTFOUND;
				}
			}
		}
		
		return rc;
	}
	
	protected int handlePut(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		// PUT targets the destination parameter, not source.
		String szHref = p.getValue("destination");
		String szMimeType = p.getValue("mimetype");
		// With no mimetype the Content-Type header defaults to application/octet-stream.
		if (szMimeType == null) {
			szMimeType = "application/octet-stream";
		}
		
		asysParmHashtable pht = new asysParmHashtable();
		pht.setValue("Content-Type", szMimeType);
		NVPair[] hdrs = m_parent.buildHeader(pht);
		byte[] bBody = null;
		asysParmNameValue pnv = null;
		
		if ((ts.m_trans.m_data != null) &&
				(ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue"))) {
			pnv = (asysParmNameValue) ts.m_trans.m_data;
		}
		if (pnv != null) {
			// These bytes use the platform default charset, unlike the UTF-8 encoding in the other
			// handlers.
			bBody = pnv.m_value.getBytes();
		}
		
		int rc = m_parent.handleRequest(ts, szHref, "PUT", hdrs, bBody, err);
		
		if (rc == 0) {
			// Column 0 of row 0 is the new element id. It is written into the request's own
			// parameter table as "elementid", that table becomes m_resParm, and the column is
			// dropped before setReturnData.
			asysParmList pl = (asysParmList) (ts.m_resData);
			if (pl != null) {
				Vector v = (Vector) pl.m_items.get(0);
				String szEid = (String) v.get(0);
				p.setValue("elementid", szEid);
				ts.m_resParm = p;
				v.removeElementAt(0);
				m_parent.setReturnData(ts);
			}
		}
		
		return rc;
	}
	
	protected int handleDelete(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szDepth = "infinity";
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		if (pht == null)
			pht = new asysParmHashtable();
		// Depth is always infinity and overwrites any Depth entry the caller supplied; the
		// caller's table object itself is changed.
		pht.setValue("Depth", szDepth);
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "DELETE", hdrs, null, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleCopy(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szDest = p.getValue("destination");
		// A missing destination is sent as an empty Destination header rather than left out.
		if (szDest == null) {
			szDest = "";
		}
		
		String szDepth = p.getValue("depth");
		// Only "0" is kept; any other value, such as "1", is sent as infinity.
		if ((szDepth == null) || (!szDepth.equals("0"))) {
			szDepth = "infinity";
		}
		
		String szOverwrite = p.getValue("overwrite");
		// Overwrite is T unless the parameter is exactly "F", so "f" still yields T.
		if ((szOverwrite == null) || (!szOverwrite.equals("F"))) {
			szOverwrite = "T";
		}
		
		String szIFHeader = p.getValue("if");
		
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		if (pht == null)
			pht = new asysParmHashtable();
		
		// These entries replace any of the same name in a caller-supplied table.
		pht.setValue("Depth", szDepth);
		pht.setValue("Overwrite", szOverwrite);
		pht.setValue("Destination", szDest);
		// The If header is added only when it holds non-whitespace text, and it is sent untrimmed.
		if ((szIFHeader != null) && (szIFHeader.trim().length() > 0)) {
			pht.setValue("If", szIFHeader);
		}
		
		NVPair[] hdrs = m_parent.buildHeader(pht);
		int rc = m_parent.handleRequest(ts, szHref, "COPY", hdrs, null, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleMkcol(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		asysParmNameValue pnv = null;
		
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
			pnv = (asysParmNameValue)ts.m_trans.m_data;
		byte[] bBody = null;
		if (pnv != null) 
			try { bBody = pnv.m_value.getBytes("UTF-8"); } catch (Exception e) { } 
		NVPair[] hdrs = m_parent.buildHeader(null);
		
		int rc = m_parent.handleRequest(ts, szHref, "MKCOL", hdrs, bBody, err);
		
		// The result handling is the same as in handlePut: the element id is moved into
		// "elementid" and m_resParm, and setReturnData is skipped when there is no list.
		if (rc == 0) {
			asysParmList pl = (asysParmList) (ts.m_resData);
			if (pl != null) {
				Vector v = (Vector) pl.m_items.get(0);
				String szEid = (String) v.get(0);
				p.setValue("elementid", szEid);
				ts.m_resParm = p;
				v.removeElementAt(0);
				m_parent.setReturnData(ts);
			}
		}
		
		return rc;
	}
	
	protected int handleLock(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szTimeout = p.getValue("timeout");
		if (szTimeout == null)
			szTimeout = "";
		String szDepth = p.getValue("depth");
		// The same depth rule as COPY applies: anything but "0" becomes infinity.
		if ((szDepth==null) || (!szDepth.equals("0")))
			szDepth = "infinity";
		String szIFHeader = p.getValue("if");
		asysParmNameValue pnv = null;
		
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
			pnv = (asysParmNameValue)ts.m_trans.m_data;
		byte[] bBody = null;
		if (pnv != null) 
			try { bBody = pnv.m_value.getBytes("UTF-8"); } catch (Exception e) { }
		
		// A fresh header table is built, so a hashtable in m_data never affects LOCK; m_data
		// supplies only the body.
		asysParmHashtable pht = new asysParmHashtable();
		// A missing timeout becomes "" above, so no Timeout header is sent.
		if (szTimeout.length() > 0) pht.setValue("Timeout", szTimeout);
		pht.setValue("Depth", szDepth);
		if ((szIFHeader != null) && (szIFHeader.trim().length() > 0))
			pht.setValue("If", szIFHeader);
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "LOCK", hdrs, bBody, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleUnlock(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szLockToken = p.getValue("lock-token");
		if (szLockToken == null)
			szLockToken = "";
		
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		if (pht == null)
			pht = new asysParmHashtable();
		// With no lock-token parameter, UNLOCK is sent with no Lock-Token header.
		if (szLockToken.length() > 0)
			pht.setValue("Lock-Token", szLockToken);
		
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "UNLOCK", hdrs, null, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleMove(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szDest = p.getValue("destination");
		// MOVE ignores the depth parameter and always sends infinity.
		String szDepth = "infinity";
		String szOverwrite = p.getValue("overwrite");
		
		if (szDest == null)
			szDest = "";
		if ((szOverwrite == null) || (!szOverwrite.equals("F")))
			szOverwrite = "T";
		String szIFHeader = p.getValue("if");
		
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		if (pht == null)
			pht = new asysParmHashtable();
		// These entries replace any of the same name in a caller-supplied table.
		pht.setValue("Depth", szDepth);
		pht.setValue("Overwrite", szOverwrite);
		pht.setValue("Destination", szDest);
		if ((szIFHeader != null) && (szIFHeader.trim().length() > 0))
			pht.setValue("If", szIFHeader);
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "MOVE", hdrs, null, err);
		
		if (rc == 0) {
			asysParmList pl = (asysParmList) (ts.m_resData);
			if (pl != null) {
				Vector v = (Vector) pl.m_items.get(0);
				String szEid = (String) v.get(0);
				p.setValue("elementid", szEid);
				ts.m_resParm = p;
				v.removeElementAt(0);
			}
			// Here setReturnData runs on success even when the result list is null, while
			// handlePut and handleMkcol call it only when a list is present.
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleHead(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source"); 
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		
		// The optional header table from m_data is passed to buildHeader as is; null means no
		// extra headers.
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "HEAD", hdrs, null, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handlePost(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		asysParmNameValue pnv = null;
		
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
			pnv = (asysParmNameValue)ts.m_trans.m_data;
		
		// No extra headers and no Content-Type are set; the body, if any, is UTF-8.
		NVPair[] hdrs = m_parent.buildHeader(null);
		byte[] bBody = null;
		if (pnv != null) 
			try { bBody = pnv.m_value.getBytes("UTF-8"); } catch (Exception e) { }
		
		int rc = m_parent.handleRequest(ts, szHref, "POST", hdrs, bBody, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleTrace(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		// The header handling matches HEAD: an exact asysParmHashtable in m_data supplies extra
		// headers, otherwise none.
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "TRACE", hdrs, null, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleConnect(asysTransState ts, StringBuffer err) {
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		asysParmHashtable pht = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmHashtable")))
			pht = (asysParmHashtable)ts.m_trans.m_data;
		// The header handling matches HEAD and TRACE.
		NVPair[] hdrs = m_parent.buildHeader(pht);
		
		int rc = m_parent.handleRequest(ts, szHref, "CONNECT", hdrs, null, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
	
	protected int handleSearchDASL(asysTransState ts, StringBuffer err) {
		int rc = 0;
		asysParmHashtable p = (asysParmHashtable) ts.m_trans.m_parm;
		String szHref = p.getValue("source");
		String szDepth = p.getValue("depth");
		asysParmNameValue pnv = null;
		if ((ts.m_trans.m_data!=null) && (ts.m_trans.m_data.getClass().getName().equals("com.melrelix.base.asysParmNameValue")))
			pnv = (asysParmNameValue)ts.m_trans.m_data;
		
		byte[] bBody = null;
		asysParmHashtable pht = null;
		// Depth 0 is not forwarded here: only 1 or infinity in any case add the header, so "0" and
		// a missing depth behave alike.
		if ((szDepth != null)&&((szDepth.equals("1")||szDepth.equalsIgnoreCase("infinity")))) {
			pht = new asysParmHashtable();
			pht.setValue("Depth", szDepth);
		}
		if (pnv != null) 
			try { bBody = pnv.m_value.getBytes("UTF-8"); } catch (Exception e) { }
		
		NVPair[] hdrs = m_parent.buildHeader(pht);
		// The label given to handleRequest is SEARCHDASL, not the bare method name.
		rc = m_parent.handleRequest(ts, szHref, "SEARCHDASL", hdrs, bBody, err);
		
		if (rc == 0) {
			m_parent.setReturnData(ts);
		}
		
		return rc;
	}
}
