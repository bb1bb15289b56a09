/*
 * Fetches the query indexes of one engine and keeps each one as an asysAdmDataIndex in m_indexes.
 * retrieveIndexes sets m_op to 1 and sends a DATA_ADM_GETOPENINDXS transaction with no extra
 * parameters. xmitResponse turns a successful reply's rows into index objects. findIndex and
 * getCollObject then look those objects up by id or by position.
 */
package com.melrelix.apis.dataadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/**
 * @brief APIs to administer indexes.
 */
public class asysAdmDataIndexColl extends asysApiBase
{
	private int				m_op;

	private asysWebMsg		m_wMsg = null;

	public Vector		m_indexes = new Vector();

	public asysAdmDataIndexColl(
			asysConnectBase c,
			boolean saveOrg,
			asysWebMsg wMsg
	)
	{
		setConnect(c);
		// m_saveOrg is inherited; when true, xmitResponse copies the reply's raw data into
		// m_xmlData.
		m_saveOrg = saveOrg;

		m_wMsg = wMsg;
	}

// api-doc-start --adm-data-index-retrieve--
	/**
	 * @brief Retrieve all indexes of an engine.
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int retrieveIndexes(String engine)
	{
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		createParm(t, engine, asysCmnd.DATA_ADM_GETOPENINDXS);

		return xmit(t);
	}
// api-doc-end --adm-data-index-retrieve--

	public int xmitResponse(asysTransact t)
	{
		if(t.m_rCode != 0){
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}else
		if(m_op==1){

			asysParmResult 		res = (asysParmResult)t.m_data;
			asysParmVector		row;
			asysAdmDataIndex	idx;

			for(int i=0; i<res.count(); i++){
				row = res.get(i);

				// Each built index shares this collection's connection and message source, so its
				// create, update or enable calls can be made on it directly.
				idx = new asysAdmDataIndex(getConnect(), m_wMsg);

				// Row columns 2 to 9 feed the index fields; columns 0 and 1 are not read.
				idx.m_indexId = row.get(2);
				idx.m_descr = row.get(3);
				idx.m_userSClass = row.get(4);
				idx.m_adminSClass = row.get(5);
				idx.m_status = row.get(6);
				idx.m_php = row.get(7);
				idx.m_workspace = row.get(8);
				idx.m_searchValidationModule = row.get(9);

				m_indexes.addElement(idx);
			}
		}

		// This runs whether the request failed or succeeded.
		if(m_saveOrg){
			m_xmlData = t.m_orgData;
		}
		return t.m_rCode;
	}

	//
	// METHODS for the collection
	//
	public asysAdmDataIndex findIndex(String id)
	{
		// ret is reset to null after each mismatch, so an empty list or no match returns null; the
		// first exact, case-sensitive match wins.
		asysAdmDataIndex		ret=null;

		for(int i=0; i<m_indexes.size(); i++){
			ret = (asysAdmDataIndex)m_indexes.elementAt(i);
			if(ret.m_indexId.equals(id)){
				break;
			}
			ret = null;
		}

		return ret;
	}

	//
	// METHODS for API collection
	//
	public int getCollCount() { return m_indexes.size(); }

	public asysApiBase getCollObject(int index)
	{
		// An out-of-range position returns null rather than throwing.
		if(index>=0 && index<m_indexes.size()){
			return (asysApiBase)m_indexes.elementAt(index);
		}
		return null;
	}
}
