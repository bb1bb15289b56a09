/*
 * Base data interface that keeps a path and a port, both set by setPath, with default methods for
 * subclasses to override. By default a, b and d return false, e returns true, f does nothing, and
 * g and h return null.
 */
package com.melrelix.base.opt;

import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;

public class zzv {
    protected String m_szPath = "";
    /**
     * Stays 2100 until setPath replaces it, together with the path.
     */
    protected int m_nPort = 2100;

    public void setPath(String szPath,int nPort) {
        m_szPath = szPath;
        m_nPort = nPort;
    }

    public boolean a(StringBuffer sig, StringBuffer err) {
        return false;
    }

    public boolean a(StringBuffer sig, StringBuffer err, String ipaddr) {
        return false;
    }

    public boolean b(String szFeature, StringBuffer state, StringBuffer err) {
        return false;
    }

    public boolean d(String szFeature, String state, StringBuffer err) {
        return false;
    }

    public boolean e(String szFeature, int nCountRequired) {
        // Unlike the other boolean defaults this returns true, so zwvC.b succeeds whenever an
        // overriding b succeeds and e is left as is.
        return true;
    }

    public void f(String szFeature, int nCountRequired) {

    }

    public asysParmList g() {
        return null;
    }

    public asysParmNameValue h() {
        return null;
    }
}
