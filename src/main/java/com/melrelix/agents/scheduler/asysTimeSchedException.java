/*
 * Checked exception thrown when a schedule string cannot be turned into an asysTimeSched, with or
 * without a message.
 */
package com.melrelix.agents.scheduler;

/*************************************************************************
* Time schedule exception class.
*************************************************************************/
public class asysTimeSchedException extends Exception
{
    public asysTimeSchedException()
    {
    }

    public asysTimeSchedException(String s)
    {
        super(s);
    }
}
