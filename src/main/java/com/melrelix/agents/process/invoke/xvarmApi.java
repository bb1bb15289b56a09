/*
 * An invoke component with no members of its own; procBaseInvoke supplies all its behavior.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.process.procBaseInvoke;

public class xvarmApi extends procBaseInvoke
{
}
