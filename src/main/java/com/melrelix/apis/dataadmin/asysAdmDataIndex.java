package com.melrelix.apis.dataadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/**
 * @brief APIs to administer Query Indexes
 */
public class asysAdmDataIndex extends asysApiBase
{
	/**
	 * Selects what xmitResponse does on success: 1 leaves state alone, 2 sets m_status to "1", 3
	 * sets it to "0". Each request method sets it before xmit.
	 */
	private int				m_op;

	private asysWebMsg		m_wMsg = null;

	/**
	 * Public fields are the request input for create and update, and are filled from result rows
	 * by asysAdmDataIndexColl.
	 */
	public String		m_indexId = "";
	public String		m_descr = "";
	public String		m_userSClass = "";
	public String		m_adminSClass = "";
	public String		m_php = "";
	public String		m_workspace = "";
	public String		m_searchValidationModule = "";
	public String		m_status = "";

	//
	// METHODS for INDEX ITEM
	//
	public asysAdmDataIndex(asysConnectBase c, asysWebMsg wMsg)
	{
		setConnect(c);

		m_wMsg = wMsg;
	}

// api-doc-start --adm-data-index-create--
	/**
	 * @brief Create an index.
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int create(String engine)
	{
		// A null, empty or blank id is rejected locally with code 3 and no request is sent. A
		// message like "   " fails because of trim.
		if(m_indexId==null || m_indexId.trim().length()==0){
			String error = webMsg("asys.indexedit", "Invalid Index Id");
			setLastError(error);
			return 3;
		}
		// The description is required just like the id, so an index with a blank description is
		// never sent.
		if(m_descr==null || m_descr.trim().length()==0){
			String error = webMsg("asys.indexedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
		
		// Success needs no local state change, so xmitResponse leaves m_status as it is.
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD,
					"DATA");
		asysParmHashtable 	p = createParm(t, engine, 
			asysCmnd.DATA_ADM_ADDOPENINDX);

		// The other fields go out as they stand, so an empty string is sent as an empty value, not
		// omitted.
		p.setValue("indexid", m_indexId);
		p.setValue("descr", m_descr);
		p.setValue("usersclass", m_userSClass);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("php", m_php);

		p.setValue("workspace", m_workspace);
		p.setValue("smodule", m_searchValidationModule);

		return xmit(t);
	}
// api-doc-end --adm-data-index-create--

// api-doc-start --adm-data-index-update--
	/**
	 * @brief Update an existing index.
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int update(String engine)
	{
		// Update checks the same things as create; only the request code differs (257 versus 256).
		if(m_indexId==null || m_indexId.trim().length()==0){
			String error = webMsg("asys.indexedit", "Invalid Index Id");
			setLastError(error);
			return 3;
		}
		if(m_descr==null || m_descr.trim().length()==0){
			String error = webMsg("asys.indexedit", "Invalid Description");
			setLastError(error);
			return 3;
		}
		
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD,
					"DATA");
		asysParmHashtable 	p = createParm(t, engine,
					asysCmnd.DATA_ADM_UPDOPENINDX);

		p.setValue("indexid", m_indexId);
		p.setValue("descr", m_descr);
		p.setValue("usersclass", m_userSClass);
		p.setValue("adminsclass", m_adminSClass);
		p.setValue("php", m_php);
		p.setValue("workspace", m_workspace);
		p.setValue("smodule", m_searchValidationModule);

		return xmit(t);
	}
// api-doc-end --adm-data-index-update--

// api-doc-start --adm-data-index-delete--
	/**
	 * @brief Delete an existing index.
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int delete(String engine)
	{
		// There is no local check on the id, so an empty m_indexId is passed on to the engine
		// unchanged.
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, 
					"DATA");
		asysParmHashtable 	p = createParm(t, engine, 
					asysCmnd.DATA_ADM_DELOPENINDX);

		p.setValue("indexid", m_indexId);

		return xmit(t);
	}
// api-doc-end --adm-data-index-delete--

// api-doc-start --adm-data-index-enable--
	/**
	 * @brief Enable an existing index.
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int enable(String engine)
	{
		// With 2, a successful response sets m_status to "1", so the object matches the engine
		// without another retrieve.
		m_op = 2;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine, 
					asysCmnd.DATA_ADM_ENABLEOPENINDX);

		p.setValue("indexid", m_indexId);
		// Enable and disable share request code 259; only this flag tells them apart.
		p.setValue("enable", "1");

		return xmit(t);
	}
// api-doc-end --adm-data-index-enable--

// api-doc-start --adm-data-index-disable--
	/**
	 * @brief Disable an existing index.
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int disable(String engine)
	{
		// With 3, a successful response sets m_status to "0".
		m_op = 3;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine, 
					asysCmnd.DATA_ADM_ENABLEOPENINDX);

		p.setValue("indexid", m_indexId);
		p.setValue("enable", "0");

		return xmit(t);
	}
// api-doc-end --adm-data-index-disable--

// api-doc-start --adm-data-index-createField--
	/**
	 * @brief Create a column (member field).
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int createField(
			String engine,
			String id,	// column name.
			String descr,
			String map,
			int size,
			String mask,
			String searchVM,
			int order
	)
	{
		// Only the column name is checked. Descr, map, mask and searchVM may be null or empty and
		// are passed on.
		if(id==null || id.trim().length()==0){
			String error = webMsg("asys.indexfields", "Invalid Column Name");
			setLastError(error);
			return 3;
		}

		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD,
					"DATA");
		asysParmHashtable 	p = createParm(t, engine,
					asysCmnd.DATA_ADM_ADDINDXFIELD);


		p.setValue("indexid", m_indexId);
		p.setValue("id", id);
		p.setValue("descr", descr);
		p.setValue("map", map);
		// Size and order are sent as decimal text, for example 40 becomes "40". Negative values
		// are not rejected here.
		p.setValue("size", Integer.toString(size));
		p.setValue("mask", mask);
		p.setValue("searchvm", searchVM);
		p.setValue("order", Integer.toString(order));

		return xmit(t);
	}
// api-doc-end --adm-data-index-createField--

// api-doc-start --adm-data-index-updateField--
	/**
	 * @brief Update a column (member field).
	 * @ref createField
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int updateField(
			String engine,
			String id,
			String descr,
			String map,
			int size,
			String mask,
			String searchVM
	)
	{
		if(id==null || id.trim().length()==0){
			String error = webMsg("asys.indexfields", "Invalid Column Name");
			setLastError(error);
			return 3;
		}

		m_op = 1;

		// Unlike createField, no order is sent; the position changes only through moveFieldUp and
		// moveFieldDown.
		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine,
					asysCmnd.DATA_ADM_UPDINDXFIELD);

		p.setValue("indexid", m_indexId);
		p.setValue("id", id);
		p.setValue("descr", descr);
		p.setValue("map", map);
		p.setValue("size", Integer.toString(size));
		p.setValue("mask", mask);
		p.setValue("searchvm", searchVM);
		
		return xmit(t);
	}
// api-doc-end --adm-data-index-updateField--

// api-doc-start --adm-data-index-deleteField--
	/**
	 * @brief Delete a column (member field).
	 * @ref createField
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int deleteField(
			String engine,
			String id
	)
	{
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine,
					asysCmnd.DATA_ADM_DELINDXFIELD);

		p.setValue("indexid", m_indexId);
		p.setValue("id", id);
		
		return xmit(t);
	}
// api-doc-end --adm-data-index-deleteField--

// api-doc-start --adm-data-index-moveFieldUp--
	/**
	 * @brief Move a column (member field) up in its list.
	 * @ref createField
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int moveFieldUp(
			String engine,
			String id
	)
	{
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine,
					asysCmnd.DATA_ADM_REORDERINDXFIELD);

		p.setValue("indexid", m_indexId);
		p.setValue("id", id);
		// Up and down share request code 263; direction "1" means up and "2" means down.
		p.setValue("direction", "1");
		
		return xmit(t);
	}
// api-doc-end --adm-data-index-moveFieldUp--

// api-doc-start --adm-data-index-moveFieldDown--
	/**
	 * @brief Move a column (member field) down in its list.
	 * @ref createField
	 * 
	 * @param engine Query engine name.
	 * 
	 * @return non zero if the request fails. Check error messages and codes.
	 */
	public int moveFieldDown(
			String engine,
			String id
	)
	{
		m_op = 1;

		asysTransact 		t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable 	p = createParm(t, engine,
					asysCmnd.DATA_ADM_REORDERINDXFIELD);

		p.setValue("indexid", m_indexId);
		p.setValue("id", id);
		p.setValue("direction", "2");
		
		return xmit(t);
	}
// api-doc-end --adm-data-index-moveFieldDown--

	public int xmitResponse(asysTransact t)
	{
		// An error response keeps its code and messages in last error, and local state such as
		// m_status is not changed.
		if(t.m_rCode != 0){
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}else
		if(m_op==1){
		}else
		if(m_op==2){
			m_status = "1";
		}else
		if(m_op==3){
			m_status = "0";
		}
		// The engine's return code is passed back unchanged, so 0 means success, as for the
		// methods that call xmit.
		return t.m_rCode;
	}

	public String getField(String fname) { return ""; }

	/**
	 * Returns the localized text for msg when a message source was given; otherwise the English
	 * literal is used as it stands.
	 */
	private String webMsg(String page, String msg)
	{
		if(m_wMsg != null) return m_wMsg.getMsg(page, msg);
		return msg;
	}
}
