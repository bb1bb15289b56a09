package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * Class for manipulating a collection of Elements in a repository
 * 
 *
 */

public class asysDataElementColl extends asysApiBase
 {
	private int		m_op;
	/**
	 * Never assigned or read in this class.
	 */
	private String	m_engine = null;
	/**
	 * Collection of elements under this parent container.
	 */
	public Vector m_elements = new Vector();
	
	
	/**
	 * CTOR for an object in the datastore
	 * @param cnect			Connect object to use
	 * @param saveOrgData	True to keep original XML result stream received
	 */
	public asysDataElementColl(asysConnectBase cnect, boolean saveOrgData)
	 {	super();
		setConnect(cnect);
		m_saveOrg = saveOrgData;
	 }
	
	/**
	 * Retrieve elements inside a container element.
	 * @param elementId		Id of the container where objects are being retrieved from.
	 * @return	ReturnCode integer.
	 */
	public int retrieve(String elementId)
	 {
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(t, elementId, asysCmnd.DATA_GETELEMENTCONTENTS);
		p.setValue("eid", elementId);
		// islist "0" asks for the direct contents of the container element.
		p.setValue("islist", "0");

		return xmit(t);
	 }

	 /**
	  * Method called internally after server response received. As part of response processing, the apis move the response data received into attributes of this and any sub-objects of this object.
	  * @param t Transact object that makes up the response received.
	  * @return	ReturnCode from the response.
	  * 
	  */
	public int xmitResponse(asysTransact t)
	 {
		if (t.m_rCode != 0)
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		else
		 {	if (m_op == 1)		// Query-Collection
		 	 {	asysParmResult res = (asysParmResult) t.m_data;
		 		for (int idx = 0; idx < res.count(); idx++)
		 		 {	asysParmVector row = res.get(idx);
		 			asysDataElement e = new asysDataElement(getConnect());
		 			// Columns 0 and 3 to 6 are read; columns 1 and 2 are skipped. A blank security
		 			// class is shown as "N/A".
		 			e.m_elementId = row.get(0);
		 			e.m_descr = row.get(3);
		 			e.m_userSClass = row.get(4);
		 			e.m_eClassId = row.get(5);
		 			e.m_containerSource = row.get(6);
					if (e.m_userSClass.trim().length() == 0)
						e.m_userSClass = "N/A";

					// For container source 3, take element class and description from the element ID
					if (e.m_containerSource.equals("3"))
					{
						int pos  = e.m_elementId.indexOf("::");
						if (pos >= 0)
						{
							String szTmp = e.m_elementId.substring(pos + 2);
							pos = szTmp.indexOf("::");
							if (pos >= 0)
							{
								e.m_eClassId = szTmp.substring(pos + 2);
								szTmp = szTmp.substring(0, pos);
								if (szTmp.charAt(szTmp.length() - 1) == '/')
									szTmp = szTmp.substring(0, szTmp.length() -1);
								if (szTmp.charAt(0) == '/')
									szTmp = szTmp.substring(1);
								e.m_descr = szTmp;
							}
						}
					}
		 			// Rows are appended without clearing, so repeated retrieves add duplicates.
		 			m_elements.addElement(e);
		 		 }
		 	 }
		 }
		 
		 if (m_saveOrg)
		 	m_xmlData = t.m_orgData;

		return t.m_rCode;
	 }

	 public int getCollCount()
	 {
		return m_elements.size();
	 }
	 
	 public asysApiBase getCollObject(int nVal)
	 {
		// An index outside 0..size-1 returns null.
		if (nVal >= 0 && nVal < m_elements.size()) {
			return (asysApiBase) m_elements.elementAt(nVal);
		} else {
			return null;
		}
	 }

 }
