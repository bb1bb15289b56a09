/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.melrelix.agents;

class asysAgent$1 {
}
