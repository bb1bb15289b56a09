/*
 * Fetches all cross references of one element in a single transaction and turns each result row
 * into an asysUsrXRef, read back through getCollCount and getCollObject. retrieve records the
 * element id and sends the request, and xmitResponse then builds objects from row columns 2 to 9.
 * When saveOrg is set in the constructor, the raw response is also kept in m_xmlData.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/** This class collects all cross references on a component. */
public class asysUsrXRefColl extends asysApiBase {

    private int m_op;
    /** Retrieved cross references, as asysUsrXRef objects. */
    public Vector m_xrefs = new Vector();
    /**
     * When non-empty, this id replaces row column 2 as the element id of every built object.
     */
    private String m_fullElementId = ""; 
    public asysUsrXRefColl(asysConnectBase connect, boolean saveOrg) {
    	setConnect(connect);
    	m_saveOrg = saveOrg;
    }

    public int retrieve(String elementId) {
    	m_fullElementId = elementId;
        m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, elementId, asysCmnd.NATIVE_USR_GETELEMENTXREFS);
        p.setValue("eid", elementId);
        return xmit(t);
    }
    /* Process response to transaction. */
    public int xmitResponse(asysTransact t) {
        int rc = t.m_rCode;

        if (rc != 0) {
        	setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        } else if (m_op == 1) {
        	
        	// m_xrefs is not cleared here, so a second retrieve appends its rows after those of
        	// the first.
        	asysParmResult res = (asysParmResult) t.m_data;
			for (int i = 0; i < res.count(); i++) {
				asysParmVector row = res.get(i);
				asysUsrXRef x = new asysUsrXRef(this.getConnect());
				if (m_fullElementId != null && m_fullElementId.length() > 0) {
					x.m_elementId = m_fullElementId;
				} else {
					x.m_elementId = row.get(2);
				}
				x.m_attachId = row.get(3);
				x.m_descr = row.get(4);
				x.m_connection = row.get(5);
				x.m_content = row.get(6);
				x.m_contentType = row.get(7);
				x.m_isRedaction = row.get(8);
				x.m_userSClass = row.get(9);
				m_xrefs.addElement(x);
    		}
    	}
        // The raw response is saved whether or not the call succeeded.
        if (m_saveOrg) m_xmlData = t.m_orgData;
        return rc;
    }
    public int getCollCount() {
    	return m_xrefs.size();
    }
    public asysApiBase getCollObject(int index) {
    	// An index outside 0 to size minus 1 yields null instead of throwing.
    	if (index >= 0 && index < m_xrefs.size()) {
    		return (asysApiBase)m_xrefs.elementAt(index);
    	}
    	return null;
    }    
}
