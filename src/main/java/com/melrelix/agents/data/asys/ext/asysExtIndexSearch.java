package com.melrelix.agents.data.asys.ext;

import java.util.Vector;

/**
 * Hook over a whole index search; the default leaves columns, operators and values unchanged.
 */
public class asysExtIndexSearch {
	protected Object m_userInst = null;

	/**
	 * 
	 * @param table index type table name 
	 * @param allCols  include all columns of asys_index_xx
	 */
	public boolean validate(String indexId, String table, Vector cols,
			Vector colOpers, Vector vals, Vector opers, Vector allCols,
			StringBuffer err) {

        /**
         *  Please be aware of value validation. You should return FALSE 
         *  when you want to overwrite original value. But this may invalidate 
         *  in case of AND/OR, or IN which value is StringBuffer, vector or Ranges.
         */

		return true;
	}
}
