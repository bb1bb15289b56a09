/*
 * Plain data holder of public fields, nine Strings and an int rank, null or zero until assigned.
 */
package com.melrelix.agents.data.searchext;

public class SearchRecord
{
    public String name;
    public String title;
    public String path;
    public String url;
    public String author;
    public String summary;
    public String category;
    public String date;
    public int rank;
    public String score;
}
