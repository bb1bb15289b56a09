/*
 * A public subclass of procBase with no members of its own.
 */
package com.melrelix.agents.process;

public class ProcessDefault extends procBase
{
    
}
