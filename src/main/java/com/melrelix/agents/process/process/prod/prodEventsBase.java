package com.melrelix.agents.process.process.prod;

import com.melrelix.agents.asysLogIF;
import com.melrelix.agents.process.asysConnectSrvr;
import com.melrelix.apis.process.asysAdmProcProdScripts;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmList;

import java.util.Hashtable;

/**
 * The base class for product-specific event handling.  Used to signal a product event and allow for a product-specific script to be called.
 */
public class prodEventsBase
{
  // A number of events can be generated during processing:
  
  // Specific activity events
  protected String EVT_PROCSTART = "process_Start";           // When a process instance is started
  /**
   * Event names are kept as instance fields so a subclass can reassign them; the script table is
   * looked up by these exact strings, so a rename here must match the function names in the loaded
   * scripts.
   */
  protected String EVT_PROCCOMPLETE = "process_Complete";     // When a process instance is completed
  protected String EVT_PROCSUSPEND = "process_Suspend";       // When a process instance is suspended
  protected String EVT_PROCRESUME = "process_Resume";         // When a process instance is resumed
  protected String EVT_PROCCDBEFORE = "process_CDBefore";     // Checks performed before the creation of the client dossier
  protected String EVT_PROCCDAFTER = "process_CDAfter";       // Used to perform operations after the actual client dossier creation
  protected String ACTID = "$ACT$";                           // Placeholder for an Act ID
  /**
   * The activity events carry the ACTID placeholder and are never looked up as they stand.
   * makeActFunction swaps the placeholder for the activity class ID, so "act_$ACT$_ready" with
   * "A12" becomes "act_A12_ready".
   */
  protected String EVT_ACTWAITENTRY = "act_"+ACTID+"_waitEntry";   // Before the process instance is created
  protected String EVT_ACTREADY = "act_"+ACTID+"_ready";      // Ready to execute worklet, process instance created
  protected String EVT_ACTEXECUTE = "act_"+ACTID+"_execute";  // Before the activity executes
  protected String EVT_ACTCOMPLETE = "act_"+ACTID+"_complete";// After the worklet is complete
  protected String EVT_ACTWAITEXIT = "act_"+ACTID+"_waitExit";// After the activity data fields are processed
  protected String EVT_ACTException = "act_"+ACTID+"_Exception";//  When an exception occurs during processing

  /**
   * Maps script function names to their script entries. The base class leaves it empty and only
   * subclasses fill it, so every containsKey check fails until a subclass loads scripts.
   */
  protected Hashtable m_scripts = new Hashtable();            // Scripts by function name
  protected Hashtable m_actions = new Hashtable();


  /**
   * Creates the event handler for the product scripts
   * @param scripts resource containing the source script
   * @param asyson connector to the server
   * @param asysonAsync connector to the async connection
   */
  public prodEventsBase(asysAdmProcProdScripts scripts, asysConnectSrvr asyson, asysConnectSrvr asysonAsync)
  {
  }
  /**
   * Leaves both tables empty. A subclass built this way finds no scripts for any event unless it
   * fills m_scripts itself.
   */
  public prodEventsBase()
  {
    // Dummy constructor for subclassing
  }
  /**
   * Outputs messages needed for post-events.
   * @param evts List of post-events to handle
   * @param compLog Handler to allow log messages to be output
   */
  public void handlePostEvents(postEvents evts, asysLogIF compLog)
  {
    // Empty functionality
  }
  /**
   * Handle the "Activity-Before-Executed" event.  This is used to allow the activity to perform a last-minute data adjustment.  To allow for the ability to abort the activity the check function is expected to be called after this function.  This event is only called once the activity has been selected and the data for the activity has been set.  However, no worklet exists as of yet.
   * @param model Process model definition for the activity the event occurred in
   * @param pInst Process instance that contains the activity
   * @param aInst The activity that is requesting to execute
   * @param upds Process/activity instance updates that need to be performed.
   * @param err Text description of the error, if one occurs
   * @return Result of the event handling.
   */
  public updateResult handleActivityBeforeExecuteEvent(prodModel model, prodProcInst pInst, prodActInst aInst, asysParmList upds, StringBuffer err)
  {
    // Empty functionality
    return null;
  }
  /**
   * Handles the process-before-data event.  This is performed before the client dossier is created and is used to allow for any pre-checks that need to be performed for the process starts.
   * @param model ProcessModel for the instance being started
   * @param pInst Process instance that is being started
   * @param upds List of updates to perform before the instance is started
   * @param err String for putting any error text needed.
   * @return Result of the process's declaration processing.
   */
  public updateResult handleProcessBeforeDataEvent(prodModel model, prodProcInst pInst, asysParmList upds, StringBuffer err)
  {
    // Empty functionality
    return null;
  }
  /**
   * Handles the process-after-data event.  This is performed after the client dossier is created and contains any post-operation processing.
   * @param model ProcessModel for the instance being started
   * @param pInst Process instance that is being started
   * @param upds List of updates to perform before the instance is started
   * @param compLog Handler to allow log messages to be output
   */
  public void handleProcessAfterDataEvent(prodModel model, prodProcInst pInst, asysParmList upds, asysLogIF compLog)
  {
    // Empty functionality
  }
  /**
   * Compiles the source script.  Used to verify that the source script can be compiled.
   * @param lines Source script content to use for compiling
   * @param err The text describing the error if a failure occurs
   * @return Flag to indicate if compilation should continue.  Returns true if the compilation could occur and false otherwise
   */
  public static boolean compileScript(asysParmList lines, StringBuffer err)
  {
    // Empty functionality
    return true;
  }

  /**
   * Holds the field updates for an event and whether processing should be aborted.
   */
  public class updateResult
  {
    /**
     * The result wraps the caller's update list instead of copying it, so every change, add and
     * remove below alters that same list.
     */
    private prodProcInst m_pInst;
    private prodActInst m_aInst;
    private asysParmList m_data;
    private prodModel m_model;
    private boolean m_abort = false;

    public updateResult(prodModel model, prodProcInst pInst, prodActInst aInst, asysParmList data)
    {
      m_model = model;
      m_pInst = pInst;
      m_aInst = aInst;
      m_data = data;
    }
    /**
     * Checks to see if the specified field changed.
     * @param id Field to check
     * @return True if the field changed and false if not
     */
    public boolean isFieldChange(String id)
    {
      // A field counts as changed only when it appears in the update list. A field present with an
      // empty string still counts as changed, because only null means absent.
      String newVal = getInternalFieldValue(id);
      if (newVal == null)
      {
        return false;
      }
      return true;
    }
    /**
     * Retrieves the current value for the field.
     * @param id Field to check
     * @return If there is a value specified returns the current value.  Otherwise returns a blank.
     */
    public String getFieldValue(String id)
    {
      // An absent field and a field set to an empty string both come back as "", so use
      // isFieldChange to tell them apart.
      String newVal = getInternalFieldValue(id);
      if (newVal == null)
      {
        newVal = "";
      }
      return newVal;
    }
    /**
     * Returns the number of data changes to the object.
     * @return Number of data fields
     */
    public int getChangeCount()
    {
      // Throws if the result was built with a null data list. The same holds for every accessor
      // below.
      return m_data.count();
    }
    /**
     * Returns the field that changed
     * @param idx Index of the item to retrieve info for.
     * @return Name of the field that is changed
     */
    public String getChangeField(int idx)
    {
      // idx must be between 0 and getChangeCount()-1. There is no range check here, so the list's
      // own bounds behaviour applies.
      asysParmField fld = (asysParmField) m_data.get(idx);
      return fld.m_col;
    }
    /**
     * Returns the value that the field was changing to.
     * @param idx Index of the item to retrieve info for.
     * @return New value of the field that is being changed
     */
    public String getChangeFieldValue(int idx)
    {
      asysParmField fld = (asysParmField) m_data.get(idx);
      return fld.m_value;
    }
    /**
     * Reports the type of field that is changing to aid in determining the field type.
     * @param idx Index of the item to retrieve info for.
     * @return Field type.  Processing fields will start with $.  Standard fields match what is found in the product definition.  Scratch pad fields contain the group and name of the scratch pad.  All others are unknown
     */
    public int getChangeFieldType(int idx)
    {
      // The order of the tests decides the type: 1 for a "$" processing field, 2 for a
      // model-defined standard field, 3 for a scratch-pad "group::name", 4 for anything else. A
      // standard field whose name contains "::" reports 2, not 3.
      asysParmField fld = (asysParmField) m_data.get(idx);
      if (fld.m_col.startsWith("$"))
      {
        return 1;
      }
      if (m_model.isFldStandard(fld.m_col))
      {
        return 2;
      }
      // The test is "> 0", not ">= 0", so a name that begins with "::" has no group and falls
      // through to 4.
      if (fld.m_col.indexOf("::") > 0)
      {
        return 3;
      }
      return 4;
    }
    /**
     * Changes the specified field to the new value.
     * @param id Field to change
     * @param val New value for the field
     */
    public void changeFieldValue(String id, String val)
    {
      // Only the first entry with this ID is updated. If the ID is absent, nothing happens and no
      // entry is added; use addFieldUpdate to add one.
      for (int i=0; i < m_data.count(); i++)
      {
        asysParmField fld = (asysParmField) m_data.get(i);
        if (fld.m_col.equals(id))
        {
          // Set the value
          fld.m_value = val;
          // Stopping at the first match means any later duplicate entry keeps its old value.
          break;
        }
      }
    }
    /**
     * Allows an update to be added for use in the instance
     * @param id Field to add
     * @param val New value for the field
     */
    public void addFieldUpdate(String id, String val)
    {
      // This is an upsert: it overwrites the first matching entry, or else appends a new one. That
      // keeps each ID to at most one entry unless the list already held duplicates.
      boolean exists = false;
      for (int i=0; i < m_data.count(); i++)
      {
        asysParmField fld = (asysParmField) m_data.get(i);
        if (fld.m_col.equals(id))
        {
          // Set the value
          fld.m_value = val;
          exists = true;
          break;
        }
      }
      if (!exists)
      {
        asysParmField fld = new asysParmField();
        fld.m_col = id;
        fld.m_value = val;
        m_data.add(fld);
      }
    }
    /**
     * Removes the specified update field from the instance.
     * @param id Field to remove
     */
    public void removeFieldUpdate(String id)
    {
      // Only the first matching entry is removed, so a duplicate ID stays in the list. The break
      // also keeps the loop from skipping the element that shifts down into index i.
      for (int i=0; i < m_data.count(); i++)
      {
        asysParmField fld = (asysParmField) m_data.get(i);
        if (fld.m_col.equals(id))
        {
          // Remove the value
          m_data.m_items.removeElementAt(i);
          break;
        }
      }
    }
    /**
     * Set the abort flag indicating that processing should be aborted and the worklet should not execute.
     */
    public void abort()
    {
      // The flag is one-way, since nothing in this class clears it. Once set, the worklet is not
      // to execute for this result.
      m_abort = true;
    }
    /**
     * Checks the flag indicating that processing should be stopped.
     * @return Returns true if processing should be stopped and false if it should continue.
     */
    public boolean isAbort()
    {
      return m_abort;
    }
    /**
     * Retrieves the internal value for the specified field.
     * @param id Field to retrieve the value for.
     * @return If found returns the value. If not matching ID found, returns null
     */
    private String getInternalFieldValue(String id)
    {
      for (int i=0; i < m_data.count(); i++)
      {
        asysParmField fld = (asysParmField) m_data.get(i);
        if (fld.m_col.equals(id))
        {
          return fld.m_value;
        }
      }
      return null;
    }
  }
  /**
   * Method used to create the function name using the activity constant and the activity ID.
   * @param base Constant to be replaced
   * @param sub String to substitute in the constant location
   * @return Result of the substitution
   */
  protected String makeActFunction(String base, String sub)
  {
    // A null ID yields "", which matches no script key, so lookups for that event quietly find
    // nothing.
    if (sub != null)
    {
      // The base must contain ACTID. Otherwise pos is -1 and substring throws
      // StringIndexOutOfBoundsException. Only the first occurrence is replaced.
      int pos = base.indexOf(ACTID);
      String ret = base.substring(0,pos);
      ret += sub;
      ret += base.substring(pos+ACTID.length());
      return ret;
    }
    else
    {
      return "";
    }
  }
}
