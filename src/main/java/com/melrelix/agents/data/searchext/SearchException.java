/*
 * Checked exception that callers must declare or catch; message optional.
 */
package com.melrelix.agents.data.searchext;

public class SearchException extends Exception
{
    public SearchException() {
    }
    
    public SearchException(final String s) {
        super(s);
    }
}
