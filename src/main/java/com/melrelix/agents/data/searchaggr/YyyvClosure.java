/*
 * Empty package-private class with no fields or methods.
 */
package com.melrelix.agents.data.searchaggr;

class YyyvClosure {
}
