/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.melrelix.agents.cache;

class asysAgentCache$1 {
}
