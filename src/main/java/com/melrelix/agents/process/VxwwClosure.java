/*
 * An empty package-private class with no members.
 */
package com.melrelix.agents.process;

class VxwwClosure
{
}
