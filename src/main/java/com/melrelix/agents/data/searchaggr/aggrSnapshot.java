/*
 * Per-search configuration: the component indexes with matching engine, address and field-map
 * vectors by position, plus the missing-field and filter switches.
 */
package com.melrelix.agents.data.searchaggr;

import java.util.Vector;

public class aggrSnapshot
{
  public int m_MissFieldAlg = 0;
  public int m_FilterAlg = 0;
  
  public Vector m_fields = new Vector();
  public Vector m_fieldDescs = new Vector();
  
  public Vector m_indexes = new Vector();
  public Vector m_engines = new Vector();
  public Vector m_addrs = new Vector();
  
  public Vector m_fieldMaps = new Vector(); public Vector m_bwFieldMaps = new Vector();
}
