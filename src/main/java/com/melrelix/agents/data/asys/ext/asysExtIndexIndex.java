package com.melrelix.agents.data.asys.ext;

import java.util.Vector;

public class asysExtIndexIndex {
	protected Object m_userInst = null;

	/**
	 * 
	 * @param allCols also if any of column have not set value it will init to NULL
	 */
	public boolean validateNew(String indexId, String table, Vector cols,
			Vector vals, Vector allCols, StringBuffer err) {
		// Default accepts every new index row; err is only used by overrides that reject.
		return true;
	}

	/**
	 * 
	 * @param cols update column only
	 * @param vals update value
	 * @param allCols include columns id for asys_index_  table
	 */
	public boolean validateUpdate(String indexId, String table, Vector cols,
			Vector vals, Vector allCols, StringBuffer err) {
		/**
		 *  Please be aware of value validation. You should return FALSE 
		 *  when you want to overwrite original value. But this may invalidate 
		 *  in case of AND/OR, or IN which value is StringBuffer, vector or Ranges.
		 */
		return true;
	}
}
