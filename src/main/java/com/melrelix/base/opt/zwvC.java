/*
 * Subclass of zwv that forwards work to a zzv. Either a overload stores the given zzv and
 * delegates to that zzv's matching a method. b and d then call the stored zzv, so an a call must
 * come first, because m_zzv starts out null.
 */
package com.melrelix.base.opt;

import com.melrelix.base.asysTransact;

public class zwvC extends zwv  {
    /**
     * Set only by the a overloads; b and d dereference it, so they need an earlier a call.
     */
    private zzv m_zzv;

    public zwvC() {

    }

    public void g(asysTransact t) {

    }

    public boolean a(zzv dataIF, StringBuffer err) {

        boolean blnOK = true;
        StringBuffer szSig = new StringBuffer();
        this.m_zzv = dataIF;
        // szSig is a fresh buffer that nothing reads after this call, so the caller sees only the
        // boolean result and whatever zzv writes to err.
        blnOK = dataIF.a(szSig, err);
        return blnOK;
    }
    public boolean a(zzv dataIF, StringBuffer err,String ipaddr) {

        boolean blnOK = true;
        StringBuffer szSig = new StringBuffer();
        this.m_zzv = dataIF;
        blnOK = dataIF.a(szSig, err, ipaddr);
        return blnOK;
    }

    public boolean b(String szFeature,int count, StringBuffer err) {

        StringBuffer szState = new StringBuffer();
        // Succeeds only when zzv.b succeeds and zzv.e then accepts count; zzv.e is skipped after a
        // failed zzv.b. szState is handed to zzv.b and not read afterwards.
        boolean blnOK = m_zzv.b(szFeature,szState, err);
        if (blnOK)
     		blnOK = m_zzv.e(szFeature, count);
        return blnOK;
    }

    public void d(String szFeature, int count) {

        m_zzv.f(szFeature,count);
    }

    public void e() {
    }

    public String f() {
        return "";
    }

}
