/*
 * Holds the authentication managers fetched from the server as a list of asysAdmAuthMngr objects.
 * retrieveAuthMngrs sets the operation marker to 1 and sends a DATA_GETAUTHMNGRS transaction. When
 * the transaction's return code is zero and the marker is 1, xmitResponse turns each result row
 * into an asysAdmAuthMngr and appends it to m_authmngrs. findAuthMngr, getCollCount, getCollObject
 * and sort then work on that list.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class asysAdmAuthMngrColl extends asysApiBase {
    /**
     * Operation marker, set before each send and checked in xmitResponse to choose how the reply
     * is parsed; only 1 is used here.
     */
    private int m_op;
    
    /**
     * Entries are appended by xmitResponse and never cleared before a retrieval, so calling
     * retrieveAuthMngrs twice on one object keeps both result sets.
     */
    public Vector m_authmngrs = new Vector();
    
    public asysAdmAuthMngrColl(asysConnectBase c, boolean saveOrg) {
        setConnect(c);
        m_saveOrg = saveOrg;
    }
    
    /**
     *  Send the request to retrieve the Authentication Managers from the
     *  server.
     */
    public int retrieveAuthMngrs() {
        m_op = 1;
        
        asysTransact t = this.newTransact(asysCmnd.DATA_GETAUTHMNGRS, "DATA");
        
        return xmit(t);
    }
    
    @Override
    public int xmitResponse(asysTransact t) {
        // A nonzero return code records the error and skips parsing; the original data is still
        // saved below when m_saveOrg is set.
        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        } else if (m_op == 1) {
            asysParmResult res = (asysParmResult)t.m_data;
            for (int i=0; i < res.count(); i++) {
                asysParmVector row = res.get(i);
                
                asysAdmAuthMngr a = new asysAdmAuthMngr(this.getConnect());
                
                // Result columns map by position: 0 id, 1 description, 2 details, 3 admin module,
                // 4 class id, 5 icon.
                a.m_id = row.get(0);
                a.m_descr = row.get(1);
                a.m_details = row.get(2);
                a.m_adminModule = row.get(3);
                a.m_authMngrClassId = row.get(4);
                a.m_icon = row.get(5);
                
                m_authmngrs.addElement(a);
            }
        }
        
        if (m_saveOrg) {
            m_xmlData = t.m_orgData;
        }

        return t.m_rCode;
    }
    
    /**
     *  Find the specific Auth Manager id in the list.
     */
    public asysAdmAuthMngr findAuthMngr(String id) {
        asysAdmAuthMngr ret = null;
        
        // Linear scan by exact, case-sensitive id that returns the first match. ret is reset to
        // null after each miss, so a scan with no match, or over an empty list, returns null.
        for (int i=0; i < m_authmngrs.size(); i++) {
            ret = (asysAdmAuthMngr)m_authmngrs.elementAt(i);
            
            if (ret.m_id.equals(id)) {
                break;
            }
            
            ret = null;
        }
        
        return ret;
    }
    
    @Override
    public int getCollCount() {
        return m_authmngrs.size();
    }
    
    @Override
    public asysApiBase getCollObject(int index) {
        // Out-of-range indexes, including any index on an empty list, give null rather than an
        // exception.
        if ((index < 0) || (index >= m_authmngrs.size())) {
            return null;
        }
        
        return (asysApiBase)m_authmngrs.elementAt(index);
    }
    
    /**
     *  Sort all the auth managers by their id.
     */
    public synchronized void sort() {
        // Sorts a copied array and swaps in a new Vector; the Vector that m_authmngrs referred to
        // before the call is emptied by clear(), so any other holder of it sees an empty list.
        Vector items = new Vector();
        
        Object[] a = m_authmngrs.toArray();
        
        Arrays.sort(a, new AuthMngrComparator());
            
        List l = Arrays.asList(a);

        // addAll reports a change only when the array had elements, so an empty list leaves
        // m_authmngrs as it was.
        if ( items.addAll(l) ) {
            m_authmngrs.clear();
            m_authmngrs = items;
        }
    }
    
    class AuthMngrComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2){
            asysAdmAuthMngr am1 = (asysAdmAuthMngr)o1;
            asysAdmAuthMngr am2 = (asysAdmAuthMngr)o2;
            
            String id1 = am1.m_id;
            String id2 = am2.m_id;
            
            // Non-null ids compare lexicographically, a null id sorts before any non-null id, and
            // two null ids are equal; for example ids null, "b", "a" sort as null, "a", "b".
            if ((id1 != null) && (id2 != null)) {
                return id1.compareTo(id2);
            }
            
            if ((id1 != null) && (id2 == null)) {
                return 1;
            } else if ((id1 == null) && (id2 != null)) {
                return -1;
            }
        
            return 0;
        }
    }

}
