/*
 * Loads the content classes of one engine into a list of asysAdmCClass objects. retrieveClasses
 * sends the NATIVE_ADM_GETCCLASSES engine command with m_op set to 1. On a zero return code,
 * xmitResponse builds one asysAdmCClass per result row, sharing this collection's connection and
 * message source, and appends it to m_classes. findCClass, getCollCount and getCollObject read
 * that list afterwards.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

public class asysAdmCClassColl  extends asysApiBase {
    private int m_op;
    private asysWebMsg m_wMsg = null;
    
    /**
     * Appended to by each successful retrieval and never cleared here, so repeated retrievals
     * accumulate entries.
     */
    public Vector m_classes = new Vector();
    
    public asysAdmCClassColl(asysConnectBase c, boolean saveOrg, asysWebMsg wMsg) {
        setConnect(c);
        m_saveOrg = saveOrg;
        m_wMsg = wMsg;
    }
    
    /**
     *  Send the request to retrieve the Content Classes from the
     *  server.
     */
    public int retrieveClasses(String engine) {
        m_op = 1;
        
        asysTransact t = this.newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        createParm(t, engine, asysCmnd.NATIVE_ADM_GETCCLASSES);
        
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
                
                asysAdmCClass c = new asysAdmCClass(this.getConnect(), m_wMsg);
                
                // Columns 2 to 5 hold id, description, user class and admin class; columns 0 and 1
                // are not read, and the range fields keep their defaults.
                c.m_contentClassId = row.get(2);
                c.m_descr = row.get(3);
                c.m_userSClass = row.get(4);
                c.m_adminSClass = row.get(5);
                
                m_classes.addElement(c);
            }
        }
        
        // The raw reply is kept whether or not the command failed.
        if (m_saveOrg) {
            m_xmlData = t.m_orgData;
        }

        return t.m_rCode;
    }
    
    /**
     *  Find the specific class id in the list.
     */
    public asysAdmCClass findCClass(String id) {
        asysAdmCClass ret = null;
        
        // Case-sensitive match on the class id; null when nothing matches.
        for (int i=0; i < m_classes.size(); i++) {
            ret = (asysAdmCClass)m_classes.elementAt(i);
            
            if (ret.m_contentClassId.equals(id)) {
                break;
            }
            
            ret = null;
        }
        
        return ret;
    }
    
    @Override
    public int getCollCount() {
        return m_classes.size();
    }
    
    @Override
    public asysApiBase getCollObject(int index) {
        if ((index < 0) || (index >= m_classes.size())) {
            return null;
        }
        
        return (asysApiBase)m_classes.elementAt(index);
    }
}
