/*
 * Represents one content state on an engine and sends the admin commands that add, update and
 * delete it and manage its list of locations. Every sender sets m_op, builds a DATA_ENGINECMD
 * transaction through createParm with the engine name and a native command, fills parameters from
 * the public fields or arguments, and calls xmit. xmitResponse fills m_locs and m_locTypes only
 * after retrieveLocs (m_op 2). Those two vectors are kept index-aligned, so element i of each
 * describes one location. getField, getFieldCount and makeLocsLabel expose the fields and the
 * parallel lists.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmCState extends asysApiBase {
    /**
     * 1 for commands whose reply is not parsed, 2 for retrieveLocs.
     */
    private int m_op;
    private asysWebMsg m_wMsg = null;
    
    public String m_stateId = "";
    public String m_descr = "";
    public String m_timing = "";
    public String m_condition = "";
    public String m_adminSClass = "";
    
    /**
     * Parallel to m_locTypes: both are cleared together and filled together, one element per reply
     * row.
     */
    public Vector m_locs = new Vector();
    public Vector m_locTypes = new Vector();

    public asysAdmCState(asysConnectBase c, asysWebMsg wMsg) {
        setConnect(c);
        m_wMsg = wMsg;
    }
    
    /**
     *  Create a new content state with the current properties.
     */
    public int create(String engine) {
        // Do some basic parameter validation.
        if ((m_stateId == null) || (m_stateId.trim().length() == 0)) {
            // A null or blank state id or description stops here: the error is stored, 3 is
            // returned, and nothing is sent.
            String error = webMsg("asys.cstateedit", "Invalid State Id");
            setLastError(error);
            return 3;
        } else if ((m_descr == null) || (m_descr.trim().length() == 0)) {
            String error = webMsg("asys.cstateedit", "Invalid Description");
            setLastError(error);
            return 3;
        }
        
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDCCSTATE);
        p.setValue("stateid", m_stateId);
        p.setValue("descr", m_descr);
        p.setValue("timing", m_timing);
        // The condition passes through asysParmBase.cleanClientChars before sending; m_condition
        // itself is left unchanged.
        p.setValue("condition", asysParmBase.cleanClientChars(m_condition));
        p.setValue("adminsclass", m_adminSClass);

        return xmit(t);
    }
    
    public int update(String engine) {
        if ((m_stateId == null) || (m_stateId.trim().length() == 0)) {
            String error = webMsg("asys.cstateedit", "Invalid State Id");
            setLastError(error);
            return 3;
        } else if ((m_descr == null) || (m_descr.trim().length() == 0)) {
            String error = webMsg("asys.cstateedit", "Invalid Description");
            setLastError(error);
            return 3;
        }
        
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        // The update request carries state id, description, condition and admin class; m_timing is
        // not part of this command.
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_UPDCCSTATE);
        p.setValue("stateid", m_stateId);
        p.setValue("descr", m_descr);
        p.setValue("condition", asysParmBase.cleanClientChars(m_condition));
        p.setValue("adminsclass", m_adminSClass);

        return xmit(t);
    }
    
    /**
     * No validation here, so an empty m_stateId is sent as is.
     */
    public int delete(String engine) {
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELCCSTATE);
        p.setValue("stateid", m_stateId);
        
        return xmit(t);
    }
    
    /**
     *  Send the request to retrieve the associated locations for this state.
     */
    public int retrieveLocs(String engine) {
        // Both lists are cleared before sending, so after a failed request they stay empty rather
        // than holding earlier entries.
        m_locs.removeAllElements();
        m_locTypes.removeAllElements();
        
        m_op = 2;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_GETCCSTATELOCS);
        p.setValue("stateid", m_stateId);

        return xmit(t);
    }
    
    /**
     *  Add a new location query to the state.
     *  
     *  @param  engine  Engine to work on.
     *  @param  locid   Location Id to add.
     *  @param  loctype Location type (1 = Archive; otherwise Cache)
     *  
     *  @return Response from command.
     */
    public int addLoc(String engine, String locid, String loctype) {
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_ADDCCSTATELOC);
        // Location changes are sent at once and do not touch m_locs or m_locTypes; call
        // retrieveLocs to refresh those lists.
        p.setValue("stateid", m_stateId);
        p.setValue("loc", locid);
        p.setValue("loctype", loctype);

        return xmit(t);
    }
    
    /**
     *  Remove a location query from the state.
     *  
     *  @param  engine  Engine to work on.
     *  @param  locid   Location Id to remove
     *  @param  loctype Location type (1 = Archive; otherwise Cache)
     *  
     *  @return Response from command.
     */
    public int removeLoc(String engine, String locid, String loctype) {
        m_op = 1;
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_DELCCSTATELOC);
        p.setValue("stateid", m_stateId);
        p.setValue("loc", locid);
        p.setValue("loctype", loctype);

        return xmit(t);
    }
    
    @Override
    public int xmitResponse(asysTransact t) {
        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        } else if (m_op == 2) {
            // parse the location information for this state.
            asysParmResult res = (asysParmResult)t.m_data;
            for (int i=0; i < res.count(); i++) {
                asysParmVector row = res.get(i);
                
                // Columns 2 and 3 give the location id and its type; each row adds one element to
                // each list, keeping them aligned.
                m_locs.addElement(row.get(2));
                m_locTypes.addElement(row.get(3));
            }
        }    
        
        return t.m_rCode;
    }
    
    @Override
    public String getField(String fname) {
        if (fname.equals("STATEID")) {
            return m_stateId;
        } else if (fname.equals("DESCR")) {
            return m_descr;
        } else if (fname.equals("TIMING")) {
            return m_timing;
        } else if (fname.equals("CONDITION")) {
            return m_condition;
        } else if (fname.equals("ADMINSCLASS")) {
            return m_adminSClass;
        }

        return "";
    }

    @Override
    public int getFieldCount(String fname) {
        // Both names report the size of m_locs, relying on the two lists having equal length.
        if (fname.equals("LOC") || fname.equals("LOCTYPE")) {
            return m_locs.size();
        }
        
        return 0;
    }
    
    @Override
    public String getField(String fname, int index) {
        if (fname.equals("LOC")) {
            // Out-of-range indexes return an empty string instead of throwing.
            if ((index < 0) || (index >= m_locs.size())) {
                return "";
            }
            return (String)m_locs.elementAt(index);
        } else if (fname.equals("LOCTYPE")) {
            if ((index < 0) || (index >= m_locTypes.size())) {
                return "";
            }
            
            return (String)m_locTypes.elementAt(index);
        }

        return "";
    }
    
    public String makeLocsLabel() {
        StringBuffer lbl = new StringBuffer();
        
        // Builds a comma-separated label: locations A with type "1" and B with type "2" give "A
        // (Archive), B (Cache)". Any type other than "1" is labelled Cache, and an empty list
        // gives an empty string.
        for (int i=0; i < m_locs.size(); i++) {
            String locId = (String)m_locs.elementAt(i);
            // Reads m_locTypes at the same index, so the lists must be the same length.
            String locType = (String)m_locTypes.elementAt(i);
            
            if (lbl.length() > 0) {
                lbl.append(", ");
            }
            
            if (locType.equals("1")) {
                lbl.append(locId + " (Archive)");
            } else {
                lbl.append(locId + " (Cache)");
            }
        }
        
        return lbl.toString();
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
