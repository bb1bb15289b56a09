package com.melrelix.agents.data.asys.ext;

import java.util.Vector;

/**
 * This class is a user extension class for the search configuration portion of 
 * the asysAgentDb Agent.
 *
 * The extension methods are described below:
 *   validate: Provides the user with the opportunity to validate a search
 *             definition. The default implementation returns true.
 */
public class asysExtIndexSearch {
 
    // Default Constructor
    public asysExtIndexSearch() {
    }
    
    /**
     * This method allows user extension to validate the fields and
     * values of a search definition.
     *
     * @param output            - written by the method to return error message
     * @return                  - true, by default
     */
    public boolean validate(
            java.lang.String ekind, java.lang.String ikey,
            Vector fname, Vector ftypes,
            Vector ukeys, Vector fnames,
            Vector fvalues, java.lang.StringBuffer output)    {

        try   {
           // Every search definition is accepted, and output is left untouched.
           return( true );
        }   catch( IllegalArgumentException   //$JL-XCEPT$
                  | NullPointerException ex )    {

            // The catch rethrows unchanged, so the caller still sees any exception.
            throw( ex );
        }
    }      // validate 
}    // asysExtIndexSearch
