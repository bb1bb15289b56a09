/*
 * Declares a package-private class in subproc holding no fields and defining no methods.
 */
package com.melrelix.agents.process.subproc;

class InternalClosure
{
}
