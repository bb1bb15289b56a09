/*
 * Base class whose methods all do nothing: both a overloads and b return false, e, d and g are
 * empty, and f returns an empty string.
 */
package com.melrelix.base.opt;

import com.melrelix.base.asysTransact;

public class zwv {

    public void g(asysTransact t) {

    }

    public boolean a(zzv dataIF, StringBuffer err) {

        return false;
    }

    public boolean a(zzv dataIF, StringBuffer err, String ipaddr) {

        return false;
    }

    public boolean b(String szFeature,int count, StringBuffer err) {

        return false;
    }

    public void d(String szFeature, int count) {
    }

    public void e() {
    }

    public String f() {
        return "";
    }
}
