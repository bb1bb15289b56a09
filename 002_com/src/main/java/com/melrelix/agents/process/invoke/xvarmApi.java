/*
 * Declares a subclass of InternalProcessBase that adds no fields or methods.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.agents.process.InternalProcessBase;

public class xvarmApi extends InternalProcessBase
{
}
