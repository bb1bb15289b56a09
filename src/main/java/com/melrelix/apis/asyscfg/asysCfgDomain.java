/*
 * Holds one configuration domain and sends requests to the named engine to add, update or delete
 * it, and to attach or detach machines and inter-domain links. Each request method sets m_op to 1,
 * builds a DATA engine-command transaction through createParm, fills named values and returns the
 * code from xmit. xmitResponse stores the error details when the transaction code is nonzero.
 * setDetails loads the machine and inter collections, and the machine and inter change methods
 * reload the matching collection after success only when it was already loaded. Blank required
 * fields fail early with code 3 and a message from webMsg.
 */
package com.melrelix.apis.asyscfg;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

public class asysCfgDomain extends asysApiBase
{
    /**
     * Selects the branch xmitResponse takes; every request method here sets it to 1 before
     * sending.
     */
    private int                           m_op;
    /**
     * Optional message source read by webMsg; when null, the given text itself becomes the error.
     */
    private asysWebMsg                    m_wMsg    = null;
    public  String                        m_domainId;
    public  String                        m_descr;
    public  String                        m_adminSClass;
    /**
     * Null until setDetails runs; addMachine and deleteMachine refresh it only when it is
     * non-null.
     */
    public  asysCfgDomMachineColl         m_machines;
    /**
     * Null until setDetails runs; makeInterExclusiveDomains reads it, and the inter change methods
     * refresh it only when it is non-null.
     */
    public  asysCfgDomInterColl           m_inters;

    /**
     * The three text fields start as empty strings, so create and update reject a fresh object
     * until the id and description are set.
     */
    public asysCfgDomain(asysConnectBase c, asysWebMsg wMsg)
    {
        m_domainId    = "";
        m_descr       = "";
        m_adminSClass = "";
        setConnect(c);
        m_wMsg = wMsg;
    }

    /**
     * Id and description must each hold a non-space character; a value such as "   " trims to
     * length 0 and returns 3 without sending anything. The admin class is sent as is, even when
     * empty.
     */
    public int create(String engine)
    {
        int rc = 0;

        m_op = 1;

        // make sure real domain name
        if (m_domainId == null || m_domainId.trim().length() == 0) {
            String error = webMsg("asyscfg.domainedit", "Invalid Domain Id");
            setLastError(error);
            return 3;
        }

        // make sure real description
        if (m_descr == null || m_descr.trim().length() == 0) {
            String error = webMsg("asyscfg.domainedit", "Invalid Description");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDDOMAIN);
        p.setValue("domainid", m_domainId);
        p.setValue("descr", m_descr);
        p.setValue("adminsclass",  m_adminSClass);
        rc = xmit(t);

        return rc;
    }

    /**
     * Same checks and parameters as create, sent with the update-domain command; the domain to
     * change is named by m_domainId.
     */
    public int update(String engine)
    {
        int rc = 0;

        m_op = 1;

        // make sure real domain name
        if (m_domainId == null || m_domainId.trim().length() == 0) {
            String error = webMsg("asyscfg.domainedit", "Invalid Domain Id");
            setLastError(error);
            return 3;
        }

        // make sure real description
        if (m_descr == null || m_descr.trim().length() == 0) {
            String error = webMsg("asyscfg.domainedit", "Invalid Description");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_UPDDOMAIN);
        p.setValue("domainid", m_domainId);
        p.setValue("descr", m_descr);
        p.setValue("adminsclass",  m_adminSClass);
        rc = xmit(t);

        return rc;
    }

    /**
     * Sends only the domain id, with no check, so a blank id is sent as is.
     */
    public int delete(String engine)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELDOMAIN);
        p.setValue("domainid", m_domainId);
        rc = xmit(t);

        return rc;
    }

    /**
     * Replaces both collections with new ones and loads them in order; inters are fetched only
     * when the machine fetch returns 0. On that failure m_inters keeps its earlier value and the
     * machine fetch's code is returned.
     */
    public int setDetails(String engine)
    {
        int rc = 0;
        m_machines = new asysCfgDomMachineColl(getConnect(), false);
        rc = m_machines.retrieveMachines(engine, m_domainId);
        if (rc == 0) {
            m_inters = new asysCfgDomInterColl(getConnect(), false);
            rc = m_inters.retrieveInters(engine, m_domainId);
        }
        return rc;
    }

    /**
     * machSpec must be non-blank; machType is not checked.
     */
    public int addMachine(String engine, String machSpec, String machType)
    {
        int rc = 0;

        m_op = 1;

        // make sure real machine spec
        if (machSpec == null || machSpec.trim().length() == 0) {
            String error = webMsg("asyscfg.domainmachs", "Invalid Machine Spec");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDDOMAINMACH);
        p.setValue("domainid", m_domainId);
        p.setValue("machspec", machSpec);
        p.setValue("machtype",  machType);
        rc = xmit(t);
        // Reloads the machine list only after a successful add and only if it was loaded before;
        // the reload's own code is not returned, so rc reflects just the add.
        if (rc == 0 && m_machines != null) {
            m_machines = new asysCfgDomMachineColl(getConnect(), false);
            m_machines.retrieveMachines(engine, m_domainId);
        }

        return rc;
    }

    public int deleteMachine(String engine, String machSpec, String machType)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELDOMAINMACH);
        p.setValue("domainid", m_domainId);
        p.setValue("machspec", machSpec);
        p.setValue("machtype",  machType);
        rc = xmit(t);
        // Same refresh rule as addMachine, applied after a successful delete.
        if (rc == 0 && m_machines != null) {
            m_machines = new asysCfgDomMachineColl(getConnect(), false);
            m_machines.retrieveMachines(engine, m_domainId);
        }

        return rc;
    }

    public int addInter(String engine, String dstDomain, String order, String pproto, String bproto)
    {
        int rc = 0;

        m_op = 1;

        // make sure valid order
        int iorder = 0;
        // Integer.parseInt does not trim, so " 12" or "abc" land in the catch and return 3.
        try {
            iorder = Integer.parseInt(order);
        }
        catch (Exception e) {
            String error = webMsg("asyscfg.domaininters", "Invalid order");
            setLastError(error);
            return 3;
        }
        // Accepts 0 through 9999; for example "0042" parses to 42 and passes, while "10000" or
        // "-1" returns 3.
        if (iorder < 0 || iorder > 9999) {
            String error = webMsg("asyscfg.domaininters", "Invalid order");
            setLastError(error);
            return 3;
        }

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_ADDDOMAININTER);
        p.setValue("domainid", m_domainId);
        p.setValue("dstdomain", dstDomain);
        // The original string is sent, not iorder, so "0042" is passed on with its leading zeros.
        p.setValue("order",  order);
        p.setValue("pproto", pproto);
        p.setValue("bproto", bproto);
        rc = xmit(t);
        // Refreshes the inter list only when it was loaded before and the add succeeded; the
        // refresh's code is not returned.
        if (rc == 0 && m_inters != null) {
            m_inters = new asysCfgDomInterColl(getConnect(), false);
            m_inters.retrieveInters(engine, m_domainId);
        }

        return rc;
    }

    public int deleteInter(String engine, String dstDomain)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_DELDOMAININTER);
        p.setValue("domainid", m_domainId);
        p.setValue("dstdomain", dstDomain);
        rc = xmit(t);
        if (rc == 0 && m_inters != null) {
            m_inters = new asysCfgDomInterColl(getConnect(), false);
            m_inters.retrieveInters(engine, m_domainId);
        }

        return rc;
    }

    /**
     * direction is sent unchecked; the inter list is refreshed on success under the same rule as
     * addInter.
     */
    public int moveInter(String engine, String dstDomain, String direction)
    {
        int rc = 0;

        m_op = 1;

        asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
        asysParmHashtable p = createParm(t, engine, asysCmnd.NATIVE_CFGADM_UPDDOMAININTERORDER);
        p.setValue("domainid", m_domainId);
        p.setValue("dstdomain",  dstDomain);
        p.setValue("direction", direction);
        rc = xmit(t);
        if (rc == 0 && m_inters != null) {
            m_inters = new asysCfgDomInterColl(getConnect(), false);
            m_inters.retrieveInters(engine, m_domainId);
        }

        return rc;
    }

    /**
     * On a nonzero code the error message and both reasons become the last error; on success
     * nothing is stored. The transaction's code is returned either way.
     */
    public int xmitResponse(asysTransact t)
    {
        if (t.m_rCode != 0) {
            setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
        }
        else {
            if (m_op == 1) {
                // nothing to do
            }
        }

        return t.m_rCode;
    }

    /**
     * m_inters must already be loaded, as by setDetails. The result holds the same domain objects
     * as dc, not copies, and uses this domain's message source. Example: dc holds A, B and C, this
     * domain is A and it already links to C, so the result holds only B.
     */
    public asysCfgDomainColl makeInterExclusiveDomains(asysCfgDomainColl dc)
    {
        // build a collection consisting of all domains in the specified collection
        // except this domain and the ones that are in the m_inters collection for
        // this domain since those cannot be used again in the inter collection.

        asysCfgDomainColl  ret = new asysCfgDomainColl(getConnect(), false, m_wMsg);

        for (int i = 0; i < dc.m_domains.size(); i++) {
            asysCfgDomain d = (asysCfgDomain) dc.m_domains.elementAt(i);
            if (!m_inters.containsDstDomain(d.m_domainId) && !d.m_domainId.equals(m_domainId))
                ret.m_domains.addElement(d);
        }
        return ret;
    }

    /**
     * Matches upper-case names only; any other name, such as "domainid", gives an empty string.
     */
    public String getField(String fname)
    {
        if (fname.equals("DOMAINID"))
            return m_domainId;
        else if (fname.equals("DESCR"))
            return m_descr;
        else if (fname.equals("ADMINSCLASS"))
            return m_adminSClass;
        else
            return "";
    }

    /**
     * Looks up the text for page and msg in m_wMsg; without a message source, msg itself is
     * returned.
     */
    private String webMsg(String page, String msg)
    {
        String      ret = msg;

        if (m_wMsg != null)
            ret = m_wMsg.getMsg(page, msg);
        return ret;
    }
}
