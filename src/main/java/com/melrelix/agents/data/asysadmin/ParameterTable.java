/*
 * Holds one parameter set as public fields: host, user, label and title strings plus parallel
 * arrays in which index i gives the type, name, value and description of one parameter. The two
 * lookups scan types and names together and report whether a name exists with type 1 or type 2.
 * The constructor leaves every array null, so callers must assign types and names (names at least
 * as long as types) before calling either lookup.
 */
package com.melrelix.agents.data.asysadmin;

/**
 *   A ParameterTable object contains the information for Agent defined 
 *   Parameter
 *
 */

public class ParameterTable
{
    public java.lang.String host;
    public java.lang.String user;
    public int count;          // number of parameter values
    public int     flags;
    public int     level;
    public java.lang.String label;
    public java.lang.String title;
    public int[] types;
    public java.lang.String[] names;
    public java.lang.String[] values;
    public java.lang.String[] descriptions;
   
    public ParameterTable() {

        // initialize variables
        host = "";
        user = "";
        // count starts at 0 and the lookups never read it; they loop to types.length instead.
        count = 0;
        flags = 0;
        level = 0;
        label = "";
        title = "";
    }

    // determine if a type two parameter exists
    public boolean containsTypeTwo( String value )
    {
        try  {
           boolean result = false;
           for ( int i = 0; i < types.length; i++ ) 
           {
              // A match needs both the type and the name, so with types {1,2} and names {"a","b"},
              // containsTypeTwo("b") is true and containsTypeTwo("a") is false; a null value never
              // matches.
              if ( ( types[i] == 2 ) && (names[i].equals(value)) ) {
                 result = true;
                 break;   
              } 
           }
           return( result );
        }  // try 
        catch( IllegalArgumentException   //$JL-XCEPT$
               | NullPointerException ex )   
        {
          throw( ex );
        }
    }

    // determine if a type one exists
    public boolean containsTypeOne( String value )
    {
        try  {
           boolean result = false;
           for ( int i = 0; i < types.length; i++ ) 
           {
              if ( ( types[i] == 1 ) && (names[i].equals(value)) ) {
                 result = true;
                 break;   
              } 
           }
           return( result );
        }  // try 
        catch( IllegalArgumentException   //$JL-XCEPT$
               | NullPointerException ex )   
        {
          throw( ex );
        }
    }

}   // Parametertable
