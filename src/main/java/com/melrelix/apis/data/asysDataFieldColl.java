/*
 * Fetches the fields of one index from a data engine and keeps them as asysDataField objects in
 * m_fields. retrieveFields sends a DATA_GETINDEXFIELDS engine command with the index id and access
 * flags. xmitResponse turns each returned row into an asysDataField, copying row columns 2 through
 * 13 into its attributes. findField looks a field up by user column, makeCollEx builds a filtered
 * copy, and getCollCount and getCollObject expose the list by position.
 */
package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysDataFieldColl extends asysApiBase
{
	private int m_op;
	
	public Vector	m_fields = new Vector();
	/**
	 * bSaveOrg decides whether xmitResponse copies the raw reply data into m_xmlData.
	 */
	public asysDataFieldColl(asysConnectBase conn, boolean bSaveOrg)
	{
		setConnect(conn);
		m_saveOrg = bSaveOrg;
	}
	public int retrieveFields(String indexId, String flags)
	{
		m_op = 1;
		asysTransact trans = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(trans, indexId, asysCmnd.DATA_GETINDEXFIELDS);
		p.setValue("indexid", indexId);
		p.setValue("access", flags);
		return xmit(trans);
	}
	public int xmitResponse(asysTransact trans)
	{
		if (trans.m_rCode != 0) {
			setLastError(trans.m_errMsg, trans.m_reason1, trans.m_reason2);
		}
		else if (m_op == 1) {
			asysParmResult res = (asysParmResult)trans.m_data;
			// Rows are appended and m_fields is never cleared here, so a second retrieveFields on
			// the same object adds to the fields already held.
			for (int i=0;i<res.count();i++) {
				asysParmVector fv = res.get(i);
				// Each new field shares this collection's connection, so it can send its own
				// requests such as retrieveFieldTypeList.
				asysDataField f = new asysDataField(getConnect());
				f.m_fieldTypeId	 = fv.get(2);
				f.m_userColumn   = fv.get(3);
				f.m_descr        = fv.get(4);
				f.m_userSClass   = fv.get(5);
				f.m_hasSubFields = fv.get(6);
				f.m_sqlType      = fv.get(7);
				f.m_entryLength  = fv.get(8);
				f.m_entryMask    = fv.get(9);
				f.m_canSearch    = fv.get(10);
				f.m_required     = fv.get(11);
				f.m_listType     = fv.get(12);
				f.m_hasDepth     = fv.get(13);

				m_fields.addElement(f);
			}
		}
		// This runs even when the return code is non-zero, so m_xmlData then takes the failed
		// transaction's original data.
		if (m_saveOrg) {
		  m_xmlData = trans.m_orgData;
		}
		return trans.m_rCode;
	}
	public asysDataField findField(String id)
	{
		asysDataField ret = null;
		// Linear scan returning the first field whose m_userColumn equals id; ret is reset after
		// each miss, so finishing the loop yields null.
		for (int i=0;i<m_fields.size();i++) {
			ret = (asysDataField)m_fields.elementAt(i);
			if (ret.m_userColumn.equals(id))
				break;
			ret = null;
		}
		return ret;
	}
	public asysDataFieldColl makeCollEx(Vector exIds)
	{
		// The new collection shares the same asysDataField objects rather than copies and does not
		// save original data. For example, fields A, B, C with exIds holding B give a collection
		// of A and C.
		asysDataFieldColl ret = new asysDataFieldColl(getConnect(), false);
		for (int i=0;i<m_fields.size();i++) {
			asysDataField	f = (asysDataField)m_fields.elementAt(i);
			boolean			bIncl = true;//Assume we include field into coll
			for (int j=0;j<exIds.size();j++) {
				String fieldId = (String)exIds.elementAt(j);
				if (fieldId.equals(f.m_userColumn)) {
					bIncl = false;
					break;
				}
			}
			if (bIncl) {
				ret.m_fields.addElement(f);
			}
		}
		return ret;
	}
	/////////////////////////////////////////Base Class Overrides//////////////////////////////
	public int getCollCount()
	{
		return m_fields.size();
	}
	public asysApiBase getCollObject(int i)
	{
		// An index outside 0 to size minus one returns null instead of throwing.
		if (i >= 0 && i < m_fields.size())
			return (asysApiBase)m_fields.elementAt(i);
		return null;
	}
}
