package com.melrelix.agents.data.asys.ext;

/**
 * This class is a user extension class for the archive get function 
 * in the asysAgentDb Agent.
 *
 * The extension methods are described below:
 *   initialize:     Initializes the extension. The default implementation
 *                   does nothing.
 *
 *   retrieveFilter: Allows the user to change the filter applied to the
 *                   archive retrieve. The default implementation returns
 *                   the given filter unchanged.
 */
public class asysExtArchiveGet {
 
    // Default Constructor
    public asysExtArchiveGet() {
    }

    
    /**
     * Initializes the extension, the default implementation does nothing
     * @param name    - Stage Identifier
     * @param stage   - Stage Flag
     */
    public void initialize( java.lang.String name, int stage)
    {
        // The catch only rethrows, so any exception raised here reaches the caller unchanged;
        // overriding code may drop the try entirely.
        try   {
           return;
        }   catch( IllegalArgumentException ex )    {
           throw( ex );
        }
    }
    
    /**
     * This method allows the user extension to optionally change the
     * filter applied to the archive retrieve.
     *
     *  @param expr         - Current filter
     *  @param stage        - Stage
     *  @param errmsg       - Error Messages
     *  @return the filter to apply, by default the current filter
     */
    public java.lang.String retrieveFilter( 
        java.lang.String expr, java.lang.String stage,
        java.lang.StringBuffer errmsg )    {

        try   {
          // Returning expr unchanged keeps the archive retrieve filter as given, including a null
          // filter.
          return expr;
        }   catch( IllegalArgumentException     //$JL-XCEPT$
                  | NullPointerException ex )    {  
          // The catch rethrows the same exception, so the caller sees exactly what an override
          // would throw.
          throw( ex );
        }
    }      // retrieveFilter 

}    // asysExtArchiveGet
