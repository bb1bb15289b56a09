package com.melrelix.agents.data.asys.ext;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysTransact;

/**
 * This class is a user extension class for the archive put function 
 * in the asysAgentDb Agent.
 *
 * The extension methods are described below:
 *  setOperProp: Stores the asysTransact object and the asysAgent object
 *               associated with this object instance.
 * 
 *   initialize: Initializes the extension. The default implementation
 *               does nothing.
 *
 *   putFilter:  Allows the user to filter the archive put. The default
 *               implementation returns true to continue processing.
 */
public class asysExtArchivePut {

    // asysTransact properties
    protected asysTransact    t = null;

    // asysAgent
    protected asysAgent      m_parent = null;

    // Default Constructor
    public asysExtArchivePut() {
    }

    /**
     * Set the asysTransact object containing the transaction
     * attributes and results for this operation and the
     * the asysAgent object
     *
     * @param data      - asysTransact object containing transaction attr 
     * @param parent    - asysAgent object for this session
     */
    public void setOperProp(
        com.melrelix.base.asysTransact data,            //$JL-SYN$  // $JL-EXC$
        com.melrelix.agents.asysAgent parent )    {

        // Both references are stored as given with no null check; subclasses reach them through
        // the protected fields t and m_parent.
        try   {
           t = data;
           m_parent = parent;
        }   catch( IndexOutOfBoundsException   //$JL-XCEPT$
                  | NullPointerException ex )    {

          // Plain assignment cannot throw these, so the rethrow only keeps the exception visible
          // to the caller.
          throw( ex );
        }
    }
   
    /**
     * Initializes the extension, the default implementation does nothing
     *
     * @param name         - Stage Identifier
     * @param stage        - Stage Flag
     */
    public void initialize( 
            java.lang.String name,  int stage )   {

        // The body is empty, so initialization has no effect unless a subclass overrides it.
        try   {
           // No implementation for this method
        }   catch( IllegalArgumentException ex )   {
            throw( ex );
        }
    }
    
    /**
     * This method allows the user extension to optionally filter
     * the archive put.
     *
     *  @param name       - current filter
     *  @param stage      - Stage
     *  @param error      - returned error message for the filter
     *  @param obj        - the object being put
     *  @return boolean   - true to continue processing
     *
     */
    public boolean putFilter( 
                   java.lang.String name, java.lang.String stage,
                   java.lang.StringBuffer error, java.lang.Object obj
            )    {

        try   {
            // Returning true lets the archive put continue for every object; an override returns
            // false to stop it and can append the reason to error.
            return( true  );    // continue
        }   catch( IllegalArgumentException  // $JL-XCEPT$
                  | NullPointerException ex )    {  
          // The catch rethrows unchanged, so exceptions from an override pass straight to the
          // caller.
          throw( ex );
        }
    }      // putFilter

}    // asysExtArchivePut
