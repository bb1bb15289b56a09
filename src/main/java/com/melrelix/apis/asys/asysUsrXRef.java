/*
 * Sends engine data commands that add, update or delete one cross reference on an element, taking
 * every input from the public fields. Each of create, update and delete first checks its required
 * fields on the client. A missing or malformed field sets a message and returns RCODE_CLIENTERROR
 * without building a transaction. Otherwise the method fills a parameter table with short key
 * names and hands it to xmit. xmitResponse turns the transaction's return code into the result and
 * records the engine's error text when it is nonzero. The collection class fills these same fields
 * from retrieved rows, so a fetched object can be updated or deleted as it stands.
 */
package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/** This class adds, updates or removes a cross reference on a component. */
public class asysUsrXRef extends asysApiBase {

	/**
	 * Every operation sets this to 1, and xmitResponse has no extra work for that value, so only
	 * its error path matters here.
	 */
	private int m_op;
	public String m_elementId = "";
    public String m_attachId = "";
    public String m_descr = "";
    public String m_connection = "";
    public String m_content = "";
    public String m_contentType = "";
    /**
     * Held as a string but must parse as an integer in create and update, so a value such as "yes"
     * is rejected.
     */
    public String m_isRedaction = "";    
    public String m_userSClass = "";
	
    public asysUsrXRef(asysConnectBase connect)
    {
    	setConnect(connect);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: with both m_elementId and
     * m_content empty, the caller sees only the m_elementId message.
     */
    public int create() {
    	int rc;
        // Check the specifed values.
    	if (m_elementId ==null || m_elementId.length() < 1) {
    		setLastError("The m_elementId is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_attachId ==null || m_attachId.length() < 1) {
    		setLastError("The m_attachId is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_connection ==null || m_connection.length() < 1) {
    		setLastError("The m_connection is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_descr ==null || m_descr.length() < 1) {
    		setLastError("The m_descr is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_userSClass ==null || m_userSClass.length() < 1) {
    		setLastError("The m_userSClass is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_content ==null || m_content.length() < 1) {
    		setLastError("The m_content is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_isRedaction ==null || m_isRedaction.length() < 1) {
    		setLastError("The m_isRedaction is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	// m_contentType has no emptiness check of its own; an empty string or null makes
    	// Integer.parseInt throw, and this catch reports it. Only the integer form is checked, so
    	// "7" passes although the message names '1' or '14'.
    	try {
    		   Integer.parseInt(m_contentType);
    		} catch (Exception ex) {
    			setLastError("The m_contentType has to be set by Integer type value. ('1' or '14')");
    			return RCODE_CLIENTERROR;
        }
    	// Emptiness was checked above; this catches non-numeric text, while any integer such as
    	// "2" still passes.
    	try {
 		   Integer.parseInt(m_isRedaction);
	    } catch (Exception ex) {
		  setLastError("The m_isRedaction has to be set by Integer type value. ('0' or '1')");
		  return RCODE_CLIENTERROR;
	    }
    	m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        // The element id both addresses the transaction and travels as "eid"; the keys set below
        // are the names the engine receives.
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_ADDELEMENTXREF);
        p.setValue("eid", m_elementId);
        p.setValue("attachid", m_attachId);
        p.setValue("descr", m_descr);
        p.setValue("connect", m_connection);
        p.setValue("content", m_content);       
        p.setValue("ctype", m_contentType);
        p.setValue("isredact", m_isRedaction);
        p.setValue("sclass", m_userSClass);
    	rc = xmit(t);
        return rc;
   }
    /**
     * Requires the same fields as create, checked in a different order, so the first reported
     * error can differ for the same input. m_attachId selects which existing reference is changed.
     */
    public int update() {
    	int rc;
    	// Check the specifed values.
    	if (m_elementId ==null || m_elementId.length() < 1) {
    		setLastError("The m_elementId is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_attachId ==null || m_attachId.length() < 1) {
    		setLastError("The m_attachId is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_userSClass ==null || m_userSClass.length() < 1) {
    		setLastError("The m_userSClass is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_content ==null || m_content.length() < 1) {
    		setLastError("The m_content is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_isRedaction ==null || m_isRedaction.length() < 1) {
    		setLastError("The m_isRedaction is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_descr ==null || m_descr.length() < 1) {
    		setLastError("The m_descr is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_connection ==null || m_connection.length() < 1) {
    		setLastError("The m_connection is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	try {
    		   Integer.parseInt(m_contentType);
    		} catch (Exception ex) {
    			setLastError("The m_contentType has to be set by Integer type value. ('1' or '14')");
    			return RCODE_CLIENTERROR;
        }
    	try {
 		   Integer.parseInt(m_isRedaction);
	    } catch (Exception ex) {
		  setLastError("The m_isRedaction has to be set by Integer type value. ('0' or '1')");
		  return RCODE_CLIENTERROR;
	    }
    	m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_UPDELEMENTXREF);
        p.setValue("eid", m_elementId);
        p.setValue("attachid", m_attachId);
        p.setValue("descr", m_descr);
        p.setValue("connect", m_connection);
        p.setValue("content", m_content);       
        p.setValue("ctype", m_contentType);
        p.setValue("isredact", m_isRedaction);
        p.setValue("sclass", m_userSClass);
    	rc = xmit(t);
        return rc;
   }
    /**
     * Only the element and attach ids are required and sent; all other fields are ignored.
     */
    public int delete() {
    	int rc;
    	// Check the specifed values.
    	if (m_elementId ==null || m_elementId.length() < 1) {
    		setLastError("The m_elementId is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	if (m_attachId ==null || m_attachId.length() < 1) {
    		setLastError("The m_attachId is empty.");
    		return RCODE_CLIENTERROR;
    	}
    	
    	m_op = 1;
        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, m_elementId, asysCmnd.NATIVE_USR_DELELEMENTXREF);
        p.setValue("eid", m_elementId);
        p.setValue("attachid", m_attachId);

    	rc = xmit(t);
        return rc;
    }
    /* Process response to transaction. */
    public int xmitResponse(asysTransact t) {
        int rc = t.m_rCode;

        // The message and both reasons are kept so the caller can read them after a nonzero
        // return.
        if (rc != 0) {
        	setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        } else if (m_op == 1) {
        	
        } 
        return rc;
    }
}
