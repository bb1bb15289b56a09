/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.melrelix.agents.archive;

class wxzy$1 {
}
