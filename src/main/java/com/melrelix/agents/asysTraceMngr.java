/*
 * Keeps a table of named trace records. Each record holds its option settings, an enabled flag, a
 * reference count and an asysTraceMemory that is built on first use. setTraceDefault can stage
 * options before any user exists. create builds the memory trace on first use, turns it on only
 * when the option ENABLED is exactly TRUE, passes every stored option to it and counts the caller,
 * while remove only lowers that count. The remaining methods look a record up by name and forward
 * option, enable, buffer and persist-line calls to its trace, doing nothing, or returning 0 or
 * null, when the name or its trace is absent.
 */
package com.melrelix.agents;

import com.melrelix.util.asysTrace;
import com.melrelix.util.asysTraceMemory;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysTraceMngr 
{

  //----------------------------------------------------------------
  // Registered traces by name
  //----------------------------------------------------------------
  private Hashtable m_traces = new Hashtable();

  //----------------------------------------------------------------
  // Register a trace and set a default option
  //----------------------------------------------------------------
  public void setTraceDefault(String name, String option, String value)
  {
    // Creates the record on first mention, so options set here are already in place when create
    // later builds the trace; a repeated option name replaces its earlier value.
    trace t = (trace) m_traces.get(name);
    if (t == null)
    {
      t = new trace();
      t.m_name = name;
      m_traces.put(name,t);
    }
    t.m_options.put(option,value);
  }

  //----------------------------------------------------------------
  // Close all traces
  //----------------------------------------------------------------
  public void closeAll()
  {
    Enumeration e = m_traces.elements();
    trace t;
    while (e.hasMoreElements()) 
    {
      t = (trace) e.nextElement();
      // Records stay in the table after closing; a later create rebuilds the trace from the kept
      // options and resets m_enabled from ENABLED.
      if (t.m_trace != null) t.m_trace.close();
      t.m_trace = null;
      t.m_enabled = false;
    }
  }

  //----------------------------------------------------------------
  // Create (register) a trace
  //----------------------------------------------------------------
  public synchronized asysTrace create(String name)
  {
    trace t = (trace) m_traces.get(name);

    if (t == null)
    {
      t = new trace();
      t.m_name = name;
      m_traces.put(name,t);
    }

    // Example: after setTraceDefault("net","ENABLED","TRUE"), the first create("net") builds an
    // enabled trace, passes it ENABLED and MAXLINES, sets m_refCount to 1 and returns it. A second
    // create returns the same object and raises m_refCount to 2.
    if (t.m_trace == null)
    {
      //----------------------------------------------------------
      // Start up trace
      //----------------------------------------------------------
      t.m_trace = new asysTraceMemory();

      String sopt = (String) t.m_options.get("ENABLED");
      // The match is case-sensitive, so "true" or a missing ENABLED option leaves the trace
      // disabled.
      if (sopt != null && sopt.equals("TRUE"))
      {
        t.m_trace.setEnabled(true);
        t.m_enabled = true;
      }
      else
      {
        t.m_trace.setEnabled(false);
        t.m_enabled = false;
      }

      t.passOpts();
    }

    //----------------------------------------------------------
    // Add the ref 
    //----------------------------------------------------------
    t.m_refCount++;

    return t.m_trace;
  }

  //----------------------------------------------------------------
  // Release a reference to a trace
  //----------------------------------------------------------------
  public synchronized void remove(String name)
  {
    trace t = (trace) m_traces.get(name);
    if (t != null)
    {
      // Only the count changes: the trace stays open and registered even when the count reaches 0,
      // and an unknown name is ignored.
      t.m_refCount--;
    }
  }


  //----------------------------------------------------------
  // Trace
  //----------------------------------------------------------
  public class trace
  {
    public String m_name = "";
    public Hashtable m_options;
    public boolean m_enabled = false;
    public asysTrace m_trace = null;
    public int m_refCount = 0;

    public trace()
    {
      m_options = new Hashtable();
      // Every record starts with MAXLINES set to 1000, which a default or an option with that key
      // replaces.
      m_options.put("MAXLINES","1000");
    }

    public void passOpts()
    {
      // Options are handed over in Hashtable key order, which is not defined, so the sequence of
      // setOption calls can vary.
      if (m_trace!=null)
      {
        Enumeration e = m_options.keys();
        String sopt;
        while (e.hasMoreElements()) 
        {
          sopt = (String) e.nextElement();
          String sval = (String) m_options.get(sopt);
          m_trace.setOption(sopt,sval);
        }
      }
    }

  }

  //----------------------------------------------------------------
  // Return all the traces
  //----------------------------------------------------------------
  public Vector getAll()
  {
    trace t;
    // Returns the record objects themselves, so changes made through them act on the live registry
    // entries.
    Vector ret = new Vector();
    Enumeration e = m_traces.elements();
    while (e.hasMoreElements()) 
    {
      t = (trace) e.nextElement();
      ret.addElement(t);
    }
    return ret;
  }

  //----------------------------------------------------------------
  // Set one option
  //----------------------------------------------------------------
  public void setOption(String name, String option, String value)
  {
    trace t = (trace) m_traces.get(name);
    if (t!=null)
    {
      // The option is stored even when no trace exists yet, so it takes effect when create later
      // builds one.
      t.m_options.put(option, value);
      if (t.m_trace!=null) t.m_trace.setOption(option,value);
    }
  }

  //----------------------------------------------------------
  // Set enabled 
  //----------------------------------------------------------
  public void setEnabled(String name, boolean enabled)
  {
    trace t = (trace) m_traces.get(name);
    if (t!=null)
    {
      // The flag is kept on the record, but create resets it from the ENABLED option whenever it
      // builds a new trace.
      t.m_enabled = enabled; 
      if (t.m_trace!=null) t.m_trace.setEnabled(enabled);
    }
  }

  //----------------------------------------------------------
  // Get persistent line count
  //----------------------------------------------------------
  public int getPersistent(String name)
  {
    trace t = (trace) m_traces.get(name);
    if (t!=null && t.m_trace != null) 
    {
      return t.m_trace.getPersistLines();
    }
    // 0 is also returned for an unknown name or a trace not yet created.
    return 0;
  }

  //----------------------------------------------------------
  // Get the buffer
  //----------------------------------------------------------
  public Vector getBuffer(String name, int lines)
  {
    trace t = (trace) m_traces.get(name);
    if (t!=null && t.m_trace != null) 
    {
      return t.m_trace.getBuffer(lines);
    }
    else
    {
      // null tells the caller that the name is unknown or that its trace was never built or has
      // been closed.
      return null;
    }
  }

  //----------------------------------------------------------
  // Clear buffer
  //----------------------------------------------------------
  public void clearBuffer(String name)
  {
    trace t = (trace) m_traces.get(name);
    if (t!=null && t.m_trace != null) t.m_trace.clearBuffer();
  }
}
