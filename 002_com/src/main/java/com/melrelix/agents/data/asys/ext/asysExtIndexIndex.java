package com.melrelix.agents.data.asys.ext;

import java.util.Vector;

/**
 * This class is a user extension class for the index configuration portion of 
 * the asysAgentDb Agent.
 *
 * The extension methods are described below:
 *   validateNew: Provides the user with the opportunity to validate a new
 *             index definition. The default implementation returns true.
 *
 *   validateUpdate: Provides the user with the opportunity to validate an
 *             updated index definition. The default implementation returns true.
 */
public class asysExtIndexIndex {
 
    // Default Constructor
    public asysExtIndexIndex() {
    }
    
    /**
     * This method allows user extension to validate the fields and
     * values of a new index.
     *
     * @param output      - written by the method to return an error message.
     * @return            - true, by default
     */
    public boolean validateNew(java.lang.String ekind, java.lang.String ikey,
                            Vector fname, 
                            Vector ftypes,
                            Vector uniquekeys,
                            java.lang.StringBuffer output)    {

        try   {
           // A new index definition is always accepted here, and output stays empty.
           return( true );
        }   catch( IllegalArgumentException   //$JL-XCEPT$
                  | NullPointerException ex )    {  
          // The catch rethrows unchanged, so the caller still sees any exception.
          throw( ex );
        }
    }      // validateNew
    
    /**
     * This method allows user extension to validate the fields and
     * values of an updated index.
     *
     * @param output            - written by the method to return an error message.
     * @return                  - true, by default
     */
    public boolean validateUpdate(java.lang.String ekind, java.lang.String indexId,
                            Vector fname, 
                            Vector ftypes,
                            Vector uniquekeys,
                            java.lang.StringBuffer output) {

        try   {
           // An updated index definition is always accepted here, and output stays empty.
           return( true );
        }   catch( IllegalArgumentException   //$JL-XCEPT$
                  | NullPointerException ex )    {  
          // The catch rethrows unchanged, so the caller still sees any exception.
          throw( ex );
        }
    }      // validateUpdate
}   // asysExtIndexIndex
