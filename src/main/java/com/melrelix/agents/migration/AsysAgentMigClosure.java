/*
 * An empty package-private class in the migration package.
 */
package com.melrelix.agents.migration;

class AsysAgentMigClosure
{
}
