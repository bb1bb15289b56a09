package com.melrelix.agents.data.asysadmin;

import java.util.Hashtable;
import java.util.Vector;

/**
 *   ConnectionSettings contain connection settings and a list
 *   of key/value pairs
 *
 */

public class ConnectionSettings
{
    public java.lang.String          agentName;
    public java.lang.String          agentType;
    public java.lang.String          hostName;
    public int                       port;
    public int                       timeout;
    public java.lang.String          userName;
    public java.lang.String          password;
    public java.lang.String          domain;      // domain
    public int                       maxResults;  // maximum results
    /**
     * keys and values are parallel: the value for keys[i] is values[i]. They must hold Strings and
     * be set before lookupValue runs, since the constructor leaves them null.
     */
    public Vector                    keys;
    public Vector                    values;
    public Vector                    options;
    public Hashtable                 properties;
   
    // default contructor
    public ConnectionSettings()     {

        // initialize variables
        agentName = "";
        // Strings start empty rather than null so callers can concatenate or compare them without
        // null checks.
        agentType = "";
        hostName = "";
        port     = 0;
        timeout  = 0;
        userName = "";
        password = "";
        domain = "";
        maxResults = 0;
    }

    // return the value for the key, or an empty string if not found
    public String lookupValue(String key) 
    {
        try  {
           String defaultStr = "";
           // The first matching key wins, so a duplicate key later in the list is never returned.
           for ( int i = 0; i < keys.size(); i++ ) {
              String keystr = (String)keys.elementAt(i);
              // A null key throws NullPointerException here, but only when keys is not empty.
              if ( key.equals(keystr) )  {
                 defaultStr = (String)values.elementAt(i);
                 break;
              }
           }
           // An empty string comes back both for a missing key and for a key stored with an empty
           // value.
           return( defaultStr );
        }  // try 
        catch( IllegalArgumentException   //$JL-XCEPT$
               | NullPointerException ex )   
        {
          throw( ex );
        }
    }    // lookupvalue

}    // connectionsettings
