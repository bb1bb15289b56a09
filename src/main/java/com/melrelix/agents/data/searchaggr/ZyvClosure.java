/*
 * Empty package-private class, declaring no fields or methods.
 */
package com.melrelix.agents.data.searchaggr;

class ZyvClosure {
}
