/*
 * Loads content states into a list of asysAdmCState objects, either every state of an engine or
 * only those linked to one content class. Both retrieveStates overloads set m_op to 1 and send an
 * engine command. xmitResponse therefore parses both replies the same way, building one
 * asysAdmCState per row with this collection's connection and message source. findCState,
 * removeCState, getCollCount and getCollObject then work on m_states.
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

import java.util.Vector;

public class asysAdmCStateColl  extends asysApiBase {
    private int m_op;
    private asysWebMsg m_wMsg = null;
    
    /**
     * Not cleared before retrievals; each successful reply appends to whatever is already here.
     */
    public Vector m_states = new Vector();
    
    public asysAdmCStateColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg) {
        setConnect(c);
        m_saveOrg = saveOrg;
        m_wMsg = wMsg;
    }
    
    /**
     *  Send the request to retrieve the Content States from the
     *  server.
     */
    public int retrieveStates(String engine) {
        m_op = 1;
        
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, engine, asysCmnd.NATIVE_ADM_GETCCSTATES);
        
        return xmit(t);
    }

    /**
     *  Send the request to retrieve the Content States associated with the
     *  specified Content Class Id.
     */
    public int retrieveStates(String engine, String cClassId) {
        m_op = 1;
        
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        // xmitResponse does not tell this reply apart from the unfiltered one, so it expects the
        // same row layout.
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_ADM_GETCCLASSSTATES);
        p.setValue("cclassid", cClassId);
        
        return xmit(t);
    }

    @Override
    public int xmitResponse(asysTransact t) {
        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        } else if (m_op == 1) {
            asysParmResult res = (asysParmResult)t.m_data;
            for (int i=0; i < res.count(); i++) {
                asysParmVector row = res.get(i);
                
                asysAdmCState s = new asysAdmCState(this.getConnect(), m_wMsg);
                
                // Columns 2 to 6 map to id, description, timing, condition and admin class, and
                // columns 0 and 1 are skipped. Locations are not loaded here; call retrieveLocs on
                // a state to get them.
                s.m_stateId = row.get(2);
                s.m_descr = row.get(3);
                s.m_timing = row.get(4);
                s.m_condition = row.get(5);
                s.m_adminSClass = row.get(6);
                
                m_states.addElement(s);
            }
        }
        
        // The raw reply is kept whether or not the command failed.
        if (m_saveOrg) {
            m_xmlData = t.m_orgData;
        }

        return t.m_rCode;
    }
    
    /**
     *  Find the specific state id in the list.
     */
    public asysAdmCState findCState(String id) {
        asysAdmCState ret = null;
        
        for (int i=0; i < m_states.size(); i++) {
            ret = (asysAdmCState)m_states.elementAt(i);
            
            // Case-sensitive match on the state id; null when nothing matches.
            if (ret.m_stateId.equals(id)) {
                break;
            }
            
            ret = null;
        }
        
        return ret;
    }
    
    /**
     *  Remove the specific state id from the list.
     */
    public void removeCState(String id) {
        // Removes only the first state whose id matches, and only from this local list; no command
        // is sent to the server. Breaking right after removeElementAt also avoids skipping the
        // element that shifts into index i.
        for (int i=0; i < m_states.size(); i++) {
            asysAdmCState s = (asysAdmCState)m_states.elementAt(i);
            
            if (s.m_stateId.equals(id)) {
                m_states.removeElementAt(i);
                break;
            }
        }
    }
    
    @Override
    public int getCollCount() {
        return m_states.size();
    }
    
    @Override
    public asysApiBase getCollObject(int index) {
        // Out-of-range indexes give null rather than an exception.
        if ((index < 0) || (index >= m_states.size())) {
            return null;
        }
        
        return (asysApiBase)m_states.elementAt(index);
    }
}
