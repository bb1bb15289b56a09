package com.melrelix.agents.data.asys.ext;

/**
 * This class is a user extension class for the field search portion of 
 * the asysAgentDb Agent.  This class allows users to provide additional 
 * validation checks to the values that are added/updated for the search fields.
 *
 * The extension methods are described below:
 *   validate: Provides the user with the opportunity to validate fields and
 *             values. The default implementation returns true.
 */
public class asysExtFieldSearch {
 
    // Default Constructor
    public asysExtFieldSearch() {
    }
    
    /**
     * This method allows user extension to validate the fields and values
     * of the field object to be created. 
     *
     * @param input1            - written by the method to return error message
     * @param input2            - written by the method to return warning
     * @return                  - true, by default
     */
    public boolean validate(java.lang.String ekind, java.lang.String fname,
            java.lang.String desc, java.lang.String tstr1,
            int vlen, int regval, java.lang.String defval, int ignval,
            int pref, java.lang.StringBuffer input1, java.lang.StringBuffer input2) {

        try   {
           // Every search field is accepted and neither buffer is written, so callers get no
           // message.
           return( true );
        }   catch( IllegalArgumentException   //$JL-XCEPT$
                  | NullPointerException ex )    {  
          // The catch rethrows unchanged, so the caller still sees any exception.
          throw( ex );
        }
    }      // validate 

}    // asysExtFieldSearch
