package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmVector;

/**
 * The class represents an index attribute data record asysExtIndexAttr table. Refreshing content of
 * this class is controlled externally, e.g. by extCache.
 */
public class extDefIndexAttr
{
	////////////////////////////////////////////////
	//asysExtIndexAttr table record columns
	////////////////////////////////////////////////

	protected String m_IndexId = "";
	protected String m_AttrName = "";
	protected String m_AttrValue = "";


	/**
	* Updates result admin row with values
	*/
	protected void updateResAdminRow( asysParmVector row )
	{
		// Only the attribute name and value are written; the index id is not part of the row.
		row.setValues(
			m_AttrName,
			m_AttrValue );
	}
}
