package com.melrelix.agents.process;

/**
 * The base class for subprocess handling agents.  Application
 * specific process agents should be implemented in a subclass instance.
 */
public class procBaseSubproc extends procBaseInvoke {
}
