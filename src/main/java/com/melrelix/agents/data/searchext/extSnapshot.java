package com.melrelix.agents.data.searchext;

import java.util.Vector;

/**
 * Description:  Discribe the results associate with one Document
 */
public class extSnapshot {
	/**
   * List of field with associated field value
   */
	public Vector m_fields;
  public extSnapshot() {
  	// Start with an empty list so callers can add fields immediately.
  	m_fields = new Vector();
  }
}
