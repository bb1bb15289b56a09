/*
 * Package-private class that declares no fields, methods or constructors.
 */
package com.melrelix.util;

class XvxClosure
{
}
