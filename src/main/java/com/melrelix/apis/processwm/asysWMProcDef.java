package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
* asysWMProcDef class provides support for process definitions
*
* Methods:
*          retrieveFields: retrieve process definition fields
*          retrieveProcRevs: retrieve process definition revisions
*          createProcInst: create a new process instance object
*          retrieveForm: retrieve start form
*          retrieveActivities: retrieve activity definitions
*          findProcDefField: find a field in the collection of process definition
*          getFieldCollCount: return the number of fields
*          getFieldCollObject: return indexed field object
*          getFormCollCount: return the number of form fields
*          getFormCollObject: return indexed form field object
*          getActCollCount: return the number of activity definitions
*          getActCollObject: return indexed activity def.
*          getRevCollCount: return the number of revisions
*          getRevCollObject: return the indexed revision
**/

public class asysWMProcDef extends asysApiBase
{

	public		String			m_id = "";					// process definition id
	public		String			m_descr = "";				// process definition description
	public		String			m_procDefClass = "";		// process definition dyna data class
	public		String			m_userSClass = "";			// process definition user security class
	public		Vector 			m_vFields = new Vector();	// process definition field collection
	public		Vector			m_vProcRevs = new Vector();	// process definition revision collection

	private		Vector 			m_formFields = new Vector();// start form fields collection
	private		Vector			m_acts = new Vector();		// activity definition collection

	private 	int				m_op;						// internal operation

	/**
	* @param c asysConnectBase
	**/

	public asysWMProcDef(asysConnectBase c)
	{
		setConnect(c);
	}

	/**
	* retrieve process definition fields
	*
	* @return integer return code
	**/

	public int retrieveFields()
	{
		// m_id must already be set, because it is sent as the definition id for every request in
		// this class.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, m_id, asysCmnd.PROCESS_USR_GETPROCFIELDS);

		return xmit(t);
	}

	/**
	* retrieve process definition revision info.
	*
	* @return integer return code
	**/

	public int retrieveProcRevs()
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, m_id, asysCmnd.PROCESS_USR_GETPROCREVTABLES);

		return xmit(t);
	}

	/**
	* create a new process instance object
	*
	* @return asysWMProcInst new object
	**/

	public asysWMProcInst createProcInst()
	{
		asysWMProcInst procInst;
		// The new process instance only gets this definition's id and connection; nothing is sent
		// to the server here.
		procInst = new asysWMProcInst(getConnect(), m_id);
		return procInst;
	}

	/**
	* retrieve start form field definitions
	*
	* @return integer return code
	**/

	public int retrieveForm()
	{
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, m_id, asysCmnd.PROCESS_USR_GETSTARTFORM);

		return xmit(t);
	}

	/**
	* retrieve activity definitions
	*
	* @param rev String process definition revision
	*
	* @return integer return code
	**/

	public int retrieveActivities(String rev)
	{
		asysParmHashtable p;

		m_op = 4;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		p = createParm(t, m_id, asysCmnd.PROCESS_USR_GETPROCACTS);
		// Activity definitions are fetched for a given revision, and each result is tagged only
		// with the definition id.
		p.setValue("rev", rev);

		return xmit(t);
	}

	/**
	* process response
	*
	* @param t asysTransact
	* @return integer return code
	**/

	public int xmitResponse(asysTransact t)
	{
		// The branch chosen here depends on m_op from the last request, so each response has to be
		// handled before another retrieval starts on this object.
		asysParmResult res;
		asysParmVector row;
		asysWMProcDefField procDefField;
		asysWMProcDefRev procDefRev;
		asysWMStartFormField ff;
		asysWMProcDefAct a;

		int i;

		if(t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if(m_op == 1)
			{
				res = (asysParmResult) t.m_data;
				// Each branch clears only its own collection, so the other collections keep their
				// earlier contents.
				m_vFields.clear();
				for(i = 0; i < res.count(); i++)
				{
					row = res.get(i);
					procDefField = new asysWMProcDefField();
					// The definition id comes from this object, not from the row, so changing m_id
					// afterwards leaves existing fields with the old id.
					procDefField.m_defId = m_id;
					procDefField.m_id = row.get(0);
					procDefField.m_descr = row.get(1);
					procDefField.m_type = row.get(2);
					procDefField.m_entryLength = row.get(3);
					procDefField.m_sqlType = row.get(4);
					procDefField.m_required = row.get(5);
					procDefField.m_listType = row.get(6);
					m_vFields.addElement(procDefField);
				}
			}
			else if(m_op == 2)
			{
				res = (asysParmResult) t.m_data;
				m_vProcRevs.clear();
				for(i = 0; i < res.count(); i++)
				{
					row = res.get(i);
					procDefRev = new asysWMProcDefRev();

					// Revision rows start at column 1, so column 0 is skipped and rows need at
					// least nine columns.
					procDefRev.m_userSClass = row.get(1);
					procDefRev.m_id = row.get(2);
					procDefRev.m_descr = row.get(3);
					procDefRev.m_revNum = row.get(4);
					procDefRev.m_revIndex = row.get(5);
					procDefRev.m_xvarmServer = row.get(6);	// extented item
					procDefRev.m_xvarmGateway = row.get(7); // extented item
					procDefRev.m_status = row.get(8);
					m_vProcRevs.addElement(procDefRev);
				}
			}
			else if(m_op == 3)
			{
				res = (asysParmResult) t.m_data;
				m_formFields.clear();
				for(i = 0; i < res.count(); i++)
				{
					row = res.get(i);
					// Form fields get this object's connection so they can run their own list
					// retrievals.
					ff = new asysWMStartFormField(getConnect());
					ff.m_defId = m_id;
					ff.m_label = row.get(0);
					ff.m_ctrl = row.get(1);
					ff.m_src = row.get(2);
					ff.m_srcType = row.get(3);
					ff.m_fldType = row.get(4);
					ff.m_fldLength = row.get(5);
					ff.m_fldSqlType = row.get(6);
					ff.m_fldRequired = row.get(7);
					ff.m_fldListType = row.get(8);
					m_formFields.addElement(ff);
				}
			}
			else if(m_op == 4)
			{
				res = (asysParmResult) t.m_data;
				m_acts.clear();
				for(i = 0; i < res.count(); i++)
				{
					row = res.get(i);
					a = new asysWMProcDefAct();
					a.m_defId = m_id;
					a.m_id = row.get(0);
					a.m_descr = row.get(1);
					a.m_handlerType = row.get(2);
					a.m_handler = row.get(3);
					m_acts.addElement(a);
				}
			}
		}
		return t.m_rCode;
	}

	/**
	* retrieve the number of form field definitions
	*
	* @return integer form fields count
	**/

	public int getFormCollCount()
	{
		return m_formFields.size();
	}

	/**
	* retrieve indexed form field
	*
	* @param index integer index value
	* @return asysWMStartFormField
	**/

	public asysWMStartFormField getFormCollObject(int index)
	{
		asysWMStartFormField ret = null;

		// An index out of range gives null instead of an exception, as in the other indexed
		// getters here.
		if(index < 0 || index >= m_formFields.size())
		{
			ret = null;
		}
		else
		{
			ret = (asysWMStartFormField) m_formFields.elementAt(index);
		}
		return ret;
	}

	/**
	* retrive the number of activity definitions
	*
	* @return integer number of activity definitions
	**/

	public int getActCollCount()
	{
		return m_acts.size();
	}

	/**
	* retrieve indexed activity definition
	*
	* @param index integer index value
	* @return asysWMProcDefAct
	**/

	public asysWMProcDefAct getActCollObject(int index)
	{
		asysWMProcDefAct ret = null;

		if(index < 0 || index >= m_acts.size())
		{
			ret = null;
		}
		else
		{
			ret = (asysWMProcDefAct) m_acts.elementAt(index);
		}
		return ret;
	}

	/**
	* find a process field in the collection
	*
	* @param id String process field id
	* @return asysWMProcDefField
	**/

	public asysWMProcDefField findProcDefField(String id)
	{
		asysWMProcDefField ret = null;
		int i;

		// Returns the first field whose id matches exactly, or null when none matches or no fields
		// have been retrieved.
		for(i = 0; i < m_vFields.size(); i++)
		{
			ret = (asysWMProcDefField) m_vFields.elementAt(i);
			if(ret.m_id.equals(id))
				break;
			// Reset on each miss so that null, not the last element, is returned when the loop
			// finishes without a match.
			ret = null;
		}
		return ret;
	}

	/**
	* retrieve the number of process fields
	*
	* @return integer process fields count
	**/

	public int getFieldCollCount()
	{
		return m_vFields.size();
	}

	/**
	* retrieve indexed field
	*
	* @param index integer index value
	* @return asysWMProcDefField
	**/

	public asysWMProcDefField getFieldCollObject(int index)
	{
		asysWMProcDefField ret = null;

		if(index < 0 || index >= m_vFields.size())
		{
			ret = null;
		}
		else
		{
			ret = (asysWMProcDefField) m_vFields.elementAt(index);
		}
		return ret;
	}

	/**
	* retrieve the number of process definition revisions
	*
	* @return integer number of radvisions
	**/

	public int getRevCollCount()
	{
		return m_vProcRevs.size();
	}

	/**
	* retrieve indexed revision
	*
	* @param index integer index value
	* @return asysWMProcDefRev
	**/

	public asysWMProcDefRev getRevCollObject(int index)
	{
		asysWMProcDefRev ret = null;

		if(index < 0 || index >= m_vProcRevs.size())
		{
			ret = null;
		}
		else
		{
			ret = (asysWMProcDefRev) m_vProcRevs.elementAt(index);
		}
		return ret;
	}

	/**
	* retrieve field value
	*
	* @param fname String field name
	* @return String field value
	**/

	public String getField(String fname)
	{
		// Unknown field names give an empty string.
		if(fname.equals("ID"))
		{
			return m_id;
		}
		else if(fname.equals("DESCR"))
		{
			return m_descr;
		}
		else if(fname.equals("PROCDEFCLASS"))
		{
			return m_procDefClass;
		}
		else if(fname.equals("USERSCLASS"))
		{
			return m_userSClass;
		}
		return "";
	}

}
