package com.melrelix.agents.process;

/**
 * The base class for object process agents.  Application
 * specific process agents should be implemented in a subclass instance.
 */
public class procBaseProc extends procBase {
}
