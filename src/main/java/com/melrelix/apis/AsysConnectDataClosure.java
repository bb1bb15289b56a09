/*
 * Declares a package-private class that has no members.
 */
package com.melrelix.apis;

class AsysConnectDataClosure {

}
