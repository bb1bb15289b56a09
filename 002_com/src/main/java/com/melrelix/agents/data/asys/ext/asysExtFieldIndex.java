package com.melrelix.agents.data.asys.ext;

/**
 * This class is a user extension class for the field index portion of 
 * the asysAgentDb Agent.  This class allows users to provide additional
 * validation checks to the values that are added/updated for the index fields.
 *
 * The extension methods are described below:
 *   validate: Provides the user with the opportunity to validate fields and
 *             values. The default implementation returns true.
 */
public class asysExtFieldIndex {
 
    // Default Constructor
    public asysExtFieldIndex() {
    }
    
    /**
     * This method allows user extension to validate the fields and values
     * of the field object to be created. 
     *
     * @param output1       - written by the method to return warnings
     * @param output2       - written by the method to return error message
     * @return              - true, by default
     */
    public boolean validate(java.lang.String ekind, 
                            java.lang.String fname,
                            java.lang.String desc, 
                            java.lang.String tstr1,
                            int vlen, int regval,
                            java.lang.String defval,
                            int ignval,
                            int numval,
                            java.lang.StringBuffer output1,
                            java.lang.StringBuffer output2)    {

        try   {
           // Every field definition is accepted; output1 and output2 are left empty, so callers
           // see no warning or error.
           return( true );
        }   catch( IllegalArgumentException   //$JL-XCEPT$
                  | NullPointerException ex )    {  
          // The catch rethrows unchanged, so the caller still sees any exception.
          throw( ex );
        }
    }      // validate 

}    // asysExtFieldIndex
