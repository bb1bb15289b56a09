/*
 * Holds one public Vector of results, created empty by the constructor.
 */
package com.melrelix.agents.data.searchext;

import java.util.Vector;

public class SearchResultList
{
    public Vector results;
    
    public SearchResultList() {
        this.results = new Vector();
    }
}
