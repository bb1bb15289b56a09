/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melrelix.agents.data.asys;

class ZxwClosure
{
}
