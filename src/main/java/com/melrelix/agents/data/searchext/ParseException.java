/*
 * Checked exception that carries only an optional detail message.
 */
package com.melrelix.agents.data.searchext;

public class ParseException extends Exception {
    /**
     * Leaves the message null.
     */
    public ParseException()
    {
    }

    public ParseException(String s)
    {
        super(s);
    }
}
