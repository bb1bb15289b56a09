/*
 * Represents one content class on a named engine and sends the admin commands that add, update and
 * delete it, attach or detach states, and read or write its range conditions. Each send method
 * builds a DATA_ENGINECMD transaction through createParm with the engine name and a native
 * command, fills parameters from the public fields or arguments, records the operation in m_op and
 * calls xmit. xmitResponse records any error and, only after retrieveRange (m_op 2), copies the
 * begin and end conditions into the fields that getBeginRange and getEndRange return. Validation
 * messages go through webMsg, which uses asysWebMsg when one was given.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysAdmCClass extends asysApiBase {
    /**
     * 1 for commands whose reply carries nothing to parse, 2 for retrieveRange.
     */
    private int m_op;
    /**
     * May be null, in which case webMsg returns the default text.
     */
    private asysWebMsg m_wMsg = null;
    
    public String m_contentClassId = "";
    public String m_descr = "";
    public String m_userSClass = "";
    public String m_adminSClass = "";

    // Note: these fields are filled by the range retrieval operation only.
    public String m_beginCond = "0";
    /**
     * These defaults stay in place when the range reply has no rows.
     */
    public String m_endCond = "9";

    public asysAdmCClass(asysConnectBase c, asysWebMsg wMsg) {
        setConnect(c);
        m_wMsg = wMsg;
    }
    
    /**
     *  Create a new content class with the current properties.
     */
    public int create(String engine) {
        // Do some basic parameter validation.
        if ((m_contentClassId == null) || (m_contentClassId.trim().length() == 0)) {
            // A null, empty or blank id or description fails before anything is sent: the error is
            // stored through setLastError, 3 is returned, and no transaction is created.
            String error = webMsg("asys.cclassedit", "Invalid Content Class Id");
            setLastError(error);
            return 3;
        } else if ((m_descr == null) || (m_descr.trim().length() == 0)) {
            String error = webMsg("asys.cclassedit", "Invalid Description");
            setLastError(error);
            return 3;
        }
        
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        // createParm binds the engine name and native command to the transaction and returns the
        // parameter table that the setValue calls below fill.
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDCCLASS);
        p.setValue("cclassid",   m_contentClassId);
        p.setValue("descr",      m_descr);
        p.setValue("usersclass", m_userSClass);
        p.setValue("adminsclass", m_adminSClass);

        return xmit(t);
    }
    
    /**
     * Same validation and the same four parameters as create, sent with the update command
     * instead.
     */
    public int update(String engine) {
        if ((m_contentClassId == null) || (m_contentClassId.trim().length() == 0)) {
            String error = webMsg("asys.cclassedit", "Invalid Content Class Id");
            setLastError(error);
            return 3;
        } else if ((m_descr == null) || (m_descr.trim().length() == 0)) {
            String error = webMsg("asys.cclassedit", "Invalid Description");
            setLastError(error);
            return 3;
        }
        
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDCCLASS);
        p.setValue("cclassid",   m_contentClassId);
        p.setValue("descr",      m_descr);
        p.setValue("usersclass", m_userSClass);
        p.setValue("adminsclass", m_adminSClass);

        return xmit(t);
    }
    
    /**
     * Unlike create and update, delete sends m_contentClassId without checking it.
     */
    public int delete(String engine) {
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELCCLASS);
        p.setValue("cclassid",   m_contentClassId);
        
        return xmit(t);
    }
    
    /**
     * Sends the class id together with a state id supplied by the caller; neither is validated
     * here.
     */
    public int addState(String engine, String stateId) {
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDCCLASSSTATE);
        p.setValue("cclassid", m_contentClassId);
        p.setValue("stateid", stateId);
        
        return xmit(t);
    }

    public int removeState(String engine, String stateId) {
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELCCLASSSTATE);
        p.setValue("cclassid", m_contentClassId);
        p.setValue("stateid", stateId);
        
        return xmit(t);
    }
    
    /**
     *  Send the request to retrieve the Content Class range conditional.
     */
    public int retrieveRange(String engine) {
        if ((m_contentClassId == null) || (m_contentClassId.trim().length() == 0)) {
            String error = webMsg("asys.cclassedit", "Invalid Content Class Id");
            setLastError(error);
            return 3;
        }
        
        // Marker 2 makes xmitResponse parse the reply into the range fields; every other command
        // in this class uses 1.
        m_op = 2;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_GETCCRANGE);
        p.setValue("cclassid",   m_contentClassId);
        
        return xmit(t);
    }
    
    public String getBeginRange() {
        return m_beginCond;
    }

    public String getEndRange() {
        return m_endCond;
    }

    /**
     *  Update the specified Content Class with the new range.
     */
    public int updateRange(String engine, String startRange, String endRange) {
        if ((m_contentClassId == null) || (m_contentClassId.trim().length() == 0)) {
            String error = webMsg("asys.cclassedit", "Invalid Content Class Id");
            setLastError(error);
            return 3;
        }

        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDCCRANGE);
        p.setValue("cclassid",   m_contentClassId);
        // The new range comes from the arguments and m_beginCond and m_endCond are not changed
        // here, so getBeginRange keeps returning the old value until retrieveRange runs again.
        p.setValue("begincond",  startRange);
        p.setValue("endcond",    endRange);
        
        return xmit(t);
    }
    
    @Override
    public int xmitResponse(asysTransact t) {
        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        } else if (m_op == 2) {
            // parse the content class range information for this item.
            asysParmResult res = (asysParmResult)t.m_data;
            // Each row overwrites both fields, so with several rows the last one wins; columns 2
            // and 3 hold the begin and end conditions and are trimmed.
            for (int i=0; i < res.count(); i++) {
                asysParmVector row = res.get(i);
                
                m_beginCond = row.get(2).trim();
                m_endCond = row.get(3).trim();
            }
        }    
        
        return t.m_rCode;
    }
    
    @Override
    public String getField(String fname) {
        // Maps upper-case field names to the public fields; the range fields are not exposed here,
        // and any other name gives an empty string.
        if (fname.equals("CONTENTCLASSID")) {
            return m_contentClassId;
        } else if (fname.equals("DESCR")) {
            return m_descr;
        } else if (fname.equals("USERSCLASS")) {
            return m_userSClass;
        } else if (fname.equals("ADMINSCLASS")) {
            return m_adminSClass;
        }

        return "";
    }

    /**
     * Falls back to the given default text when no asysWebMsg was supplied.
     */
    private String webMsg(String page, String msg) {
        if (m_wMsg != null) {
            return m_wMsg.getMsg(page, msg);
        }

        return msg;
    }
}
