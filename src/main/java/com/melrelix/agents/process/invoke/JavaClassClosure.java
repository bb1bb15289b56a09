/*
 * Declares a package-private class with no fields or methods, visible only inside this package.
 */
package com.melrelix.agents.process.invoke;

class JavaClassClosure
{
}
