/*
 * Mutable holder for aggregated search data: two int counters start at zero and seven public
 * Vectors start empty, so callers can append at once. Nothing here keeps the vectors' lengths in
 * step.
 */
package com.melrelix.agents.data.searchaggr;

import java.util.Vector;

public class SearchAggregate
{
    public int hitCount;
    public int pageCount;
    public Vector items;
    public Vector sourceIds;
    public Vector fieldNames;
    public Vector values;
    public Vector keys;
    public Vector types;
    public Vector labels;
    
    public SearchAggregate() {
        this.hitCount = 0;
        this.pageCount = 0;
        this.items = new Vector();
        this.sourceIds = new Vector();
        this.fieldNames = new Vector();
        this.values = new Vector();
        this.keys = new Vector();
        this.types = new Vector();
        this.labels = new Vector();
    }
}
