/*
 * Declares a package-private class in the seq package with no state or behavior.
 */
package com.melrelix.agents.process.process.seq;

class SeqMainClosure
{
}
