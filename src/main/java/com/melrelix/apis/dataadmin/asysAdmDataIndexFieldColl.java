package com.melrelix.apis.dataadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * @brief APIs to administer Query Index members.
 */
public class asysAdmDataIndexFieldColl extends asysApiBase
{
	/**
	 * Only 1 (retrieve) is used; rows become fields only for that value.
	 */
	private int				m_op;

	public Vector		m_fields = new Vector();

	public asysAdmDataIndexFieldColl(asysConnectBase c, boolean saveOrg)
	{
		setConnect(c);
		m_saveOrg = saveOrg;
	}

// api-doc-start --adm-data-indexfield-retrieve--
	/**
	 * @brief Retrieve all member fields of an index.
	 * 
	 * @param engine Query engine name.
	 *
	 * @param indexId Id of the query index.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int retrieveFields(String engine, String indexId)
	{
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine, 
					asysCmnd.DATA_ADM_GETINDXFIELDS);

		p.setValue("indexid", indexId);

		return xmit(t);
	}
// api-doc-end --adm-data-indexfield-retrieve--

	public int xmitResponse(asysTransact t)
	{
		if(t.m_rCode != 0){
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}else
		if(m_op==1){

			// Columns 2 to 10 map by position to the field members; the order must match request
			// 265.
			asysParmResult 			res = (asysParmResult)t.m_data;
			asysParmVector			row;
			asysAdmDataIndexField	f;

			for(int i=0; i<res.count(); i++){
				row = res.get(i);

				f = new asysAdmDataIndexField(getConnect());

				f.m_indexId = row.get(2);
				f.m_id = row.get(3);
				f.m_map = row.get(4);
				f.m_descr = row.get(5);
				f.m_order = row.get(6);
				f.m_size = row.get(7);
				f.m_type = row.get(8);
				f.m_mask = row.get(9);
				f.m_searchValidationModule = row.get(10);
				// Fields are appended and never cleared, so repeated retrieves collect duplicates
				// and findField returns the first one.
				m_fields.addElement(f);
			}
		}
		// The raw response is kept whether or not the request succeeded.
		if(m_saveOrg){
			m_xmlData = t.m_orgData;
		}
		return t.m_rCode;
	}

	/**
	 * The match on the column id is exact and case-sensitive; it returns null when nothing
	 * matches.
	 */
	public asysAdmDataIndexField findField(String id)
	{
		asysAdmDataIndexField		ret=null;

		for(int i=0; i<m_fields.size(); i++){
			ret = (asysAdmDataIndexField)m_fields.elementAt(i);
			if(ret.m_id.equals(id)){
				break;
			}
			ret = null;
		}

		return ret;
	}

	//
	// METHODS for API collection
	//
	public int getCollCount() { return m_fields.size(); }

	public asysApiBase getCollObject(int index)
	{
		// An index out of range gives null instead of an exception.
		if(index>=0 && index<m_fields.size()){
			return (asysApiBase)m_fields.elementAt(index);
		}
		return null;
	}
}
