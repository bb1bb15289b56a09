package com.melrelix.apis.searchext;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Hashtable;
import java.util.Vector;

public class asysExtFieldMap extends asysApiBase {
	public	Hashtable	m_fieldMap = new Hashtable();
	public	Vector		m_vFieldMap = new Vector();
	public	Vector		m_vFieldMapAdmResult = new Vector();
	private	int			m_op;

	// constructor
	public asysExtFieldMap(asysConnectBase c) {
		setConnect(c);
	}

	// retrieveFieldMap
	public int retrieveFieldMap(String engine)
	{
		m_op = 2;	// retrieve

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// build xmit parm (search on object name)
		createParm(t, engine, asysCmnd.EXT_ADM_GETEXTFIELDMAPS);

		return xmit(t);
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// asysExtFieldMap::add
	/**
		Adds a fieldmap object to engine on the server.<br><br>
		
		@param engine (String) - engine name.
		@param gatewayId (String) - The Gateway Id.
		@param fieldMap (String) - The fieldmap id.
		@param fieldName (String) - The fieldmap name.
	*/
	public int addFieldMap(String engine, String gatewayId, String fieldMap, String fieldName)
	{
		m_op = 1;	// add

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// build xmit parm
		asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_ADDEXTFIELDMAP);

		// A null or "$Any$" gateway is sent as an empty id.
		if (gatewayId == null || gatewayId.equals("$Any$"))
			gatewayId = "";

		p.setValue("gatewayid", gatewayId);
		p.setValue("fieldmap", fieldMap);
		p.setValue("fieldname", fieldName);

		int ret = xmit(t);

		// After a successful add, the list is fetched again so the local copies match the server.
		// The refresh's code becomes the result.
		if (ret == 0) {
			// get the latest field map list
			ret = retrieveFieldMap(engine);
		}
		
		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// asysExtFieldMap::delete
	/**
		Deletes a existing fieldmap object on the server.<br><br>
		
		@param engine (String) - engine name.
		@param fieldMap (String) - The fieldmap id.
	*/
	public int deleteFieldMap(String engine, String fieldMap)
	{
		int ret = 0;
		m_op = 1;	// delete

		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");

		// build xmit parm (delete on object name)
		asysParmHashtable p = createParm(t, engine, asysCmnd.EXT_ADM_DELEXTFIELDMAP);
		p.setValue("fieldmap", fieldMap);

		ret =  xmit(t);
		
		// After a successful delete, the list is fetched again so the local copies match the
		// server. The refresh's code becomes the result.
		if (ret == 0) {
			// get the latest field map list
			ret = retrieveFieldMap(engine);
		}
		
		return ret;
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// asysExtFieldMap::xmitResponse
	// This method is called from within xmit() to further process the
	// reply message from the server.
	//
	// Parameters:
	//     t	- asysTransact
	// Return Value:
	//	   	Returns the return code from the server.
	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		{
			// Add and delete replies carry nothing to store. The refresh that follows does the
			// updating.
			if (m_op == 1) // add or delete
			{
			}
			else if (m_op == 2) // retrieve
			{
				// Both collections are cleared before refilling so that removed maps do not
				// linger. A repeated key replaces its name in the map but appears twice in the
				// vector.
				m_fieldMap.clear();
				m_vFieldMap.clear();
			
				asysParmResult res = (asysParmResult)t.m_data;
			
				for (int i=0; i < res.count(); i++)
				{
					asysParmVector row = res.get(i);
					
					// The key is "column2:column3" and maps to the name in column 4. The vector
					// keeps the server's row order.
					m_fieldMap.put(row.get(2)+":"+row.get(3), row.get(4));
					m_vFieldMap.addElement(row.get(2)+":"+row.get(3));
				}
				
				// Rebuilt after every retrieve so the display list follows m_vFieldMap index for
				// index.
				getFieldMapAdmResult();
			}
		}
		
		return t.m_rCode;
	}

	public int getFieldMapCount() {
		return m_vFieldMap.size();
	}

	public String getFieldMapName(String fieldMap) {
		String name = (String)m_fieldMap.get(fieldMap);

		return name;
	}

	public String getFieldMap(int idx) {
		if (idx >= 0 && idx < m_vFieldMap.size())
		{
			String fieldMap = (String)(m_vFieldMap.elementAt(idx));
			return fieldMap;
		}
		else
			return null;
	}

	public String getFieldMapName(int idx) {
		if (idx >= 0 && idx < m_vFieldMap.size())
		{
			String fieldMap = (String)(m_vFieldMap.elementAt(idx));
			String name = (String)m_fieldMap.get(fieldMap);

			return name;
		}
		else
			return null;
	}

	public String getFieldMapAdm(int idx)
	{
		if (idx >= 0 && idx < m_vFieldMapAdmResult.size())
		{
			String fieldMap = (String)(m_vFieldMapAdmResult.elementAt(idx));
			return fieldMap;
		}
		else
			return null;
	}

	public int getFieldMapAdmResult()
	{
		int i, nLen, nMaxSize, nPos;
		String szRow;
		String DELIMITER = ">";
		String BUFFER = "-";
		
		nMaxSize = 0;
		
		// The widest length is measured on full keys including the prefix, while padding uses the
		// part after ':'.
		for (i = 0; i < m_vFieldMap.size(); i++)
		{
			szRow = (String)m_vFieldMap.elementAt(i);
			nLen = szRow.length();
			
			if (nMaxSize < nLen)
				nMaxSize = nLen;
		}
		
		m_vFieldMapAdmResult.clear();
		
		for (i = 0; i < m_vFieldMap.size(); i++)
		{
			String fieldName;
			
			szRow = (String)m_vFieldMap.elementAt(i);

			fieldName = (String)m_fieldMap.get(szRow);
			
			nPos = szRow.indexOf(":");
			
			if (nPos >= 0)
				szRow = szRow.substring(nPos + 1);
			
			nLen = szRow.length();				
			szRow = szRow + BUFFER;
			
			// One dash plus (max - length) more. With keys "g:ab" and "g:abcd" the max is 6, so
			// the rows become "ab----->name" and "abcd--->name".
			for (int j = 0; j < nMaxSize - nLen; j++)
				szRow = szRow + BUFFER;

			szRow = szRow + DELIMITER;
			// A key with no map entry appends the text "null".
			szRow = szRow + fieldName;
			
			m_vFieldMapAdmResult.addElement(szRow);
		}
		
		return 0;
	}

	public String getField(String fname, int idx) {
		if (idx >= 0 && idx < m_vFieldMap.size())
		{
			// A null fname throws. An out-of-range index or an unknown name gives "".
			if (fname.equals("FIELDMAP"))
				return (String)(m_vFieldMap.elementAt(idx));
			else if (fname.equals("FIELDNAME"))
				return (String)m_fieldMap.get((String)(m_vFieldMap.elementAt(idx)));
		}

		return "";
	}
}
