/*
 * A public subclass that adds nothing to InternalProcessBase.
 */
package com.melrelix.agents.process;

public class InternalProcessAdapter extends InternalProcessBase
{
}
