/*
 * Declares a package-private class with no fields or methods of its own.
 */
package com.melrelix.agents.process.process.prod;

class ProdMainClosure
{
}
