/*
 * Requests a user's or handler's work list through the queue manager and holds the reply as
 * asysWMWorkItem objects. retrieve normalizes its arguments, remembers them in fields and sends
 * the list request. On a successful list reply, xmitResponse rebuilds m_vWorkItems and then sends
 * a delete-list request built from those remembered fields. findWorkItem, getCollObject and
 * removeCollObject then work on the held list.
 */
package com.melrelix.apis.processwm;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

public class asysWMWorkItemColl extends asysApiBase
{
	/**
	 * Holds 1 while a list request is pending and 2 once the follow-up delete-list request is
	 * sent; xmitResponse parses rows only for 1.
	 */
	private int m_op;

	//------Property
	public static final int WORKLIST_TYPEHANDLER = 1;
	public static final int WORKLIST_TYPEUSER=2;

	public static final int WORKLIST_SORTBY_READY =1;
	public static final int WORKLIST_SORTBY_PRI =2;

	/**
	 * These hold the normalized values of the last retrieve, so close() can send a matching type,
	 * handler and sort.
	 */
	public int m_nSortBy;
	public int m_nFilterType;
	public int m_nMaxRecord;

	public String m_handler = "";

	public asysWMWorkItemColl (asysConnectBase connect, boolean saveOrg)
	{
		setConnect(connect);
		m_saveOrg = saveOrg;
	}

	/**
	 * Out-of-range values fall back to defaults instead of failing: for example, retrieve(9, h, 0,
	 * -5) sends type 1, sort 2 and max 100.
	 */
	public int retrieve (int filterType, String handler, int sortBy, int MaxWorkItem)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$QUEUEMNGR$", asysCmnd.PROCESS_USR_GETWORKLIST);

		if (filterType!=WORKLIST_TYPEHANDLER && filterType!= WORKLIST_TYPEUSER)
			filterType = WORKLIST_TYPEHANDLER;
		m_nFilterType = filterType;
		p.setValue("type", Integer.toString(filterType));
		p.setValue("handler", handler);
		m_handler = handler;

		if (sortBy != WORKLIST_SORTBY_READY && sortBy !=WORKLIST_SORTBY_PRI)
			sortBy = WORKLIST_SORTBY_PRI;
		m_nSortBy = sortBy;
		p.setValue("sort", Integer.toString(sortBy));

		// This overload always sends an empty filter.
		p.setValue("filter", "");

		if (MaxWorkItem <=0)
			MaxWorkItem = 100;
		m_nMaxRecord = MaxWorkItem;
		p.setValue("max", Integer.toString(MaxWorkItem));


		int rc = xmit(t);
		return rc;
	}

	//retrieve with filter support
	public int retrieve (int filterType, String filter, String handler, int sortBy, int MaxWorkItem)
	{
		// Same as the other overload except that the caller's filter is sent; the follow-up
		// close() still sends an empty filter.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$QUEUEMNGR$", asysCmnd.PROCESS_USR_GETWORKLIST);

		if (filterType!=WORKLIST_TYPEHANDLER && filterType!= WORKLIST_TYPEUSER)
			filterType = WORKLIST_TYPEHANDLER;
		m_nFilterType = filterType;
		p.setValue("type", Integer.toString(filterType));
		p.setValue("handler", handler);
		m_handler = handler;

		if (sortBy != WORKLIST_SORTBY_READY && sortBy !=WORKLIST_SORTBY_PRI)
			sortBy = WORKLIST_SORTBY_PRI;
		m_nSortBy = sortBy;
		p.setValue("sort", Integer.toString(sortBy));

		p.setValue("filter", filter);

		if (MaxWorkItem <=0)
			MaxWorkItem = 100;
		m_nMaxRecord = MaxWorkItem;
		p.setValue("max", Integer.toString(MaxWorkItem));


		int rc = xmit(t);
		return rc;
	}

	private int close(int filterType, String handler, int sortBy)
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$QUEUEMNGR$", asysCmnd.PROCESS_USR_DELWORKLIST);

		if (filterType!=WORKLIST_TYPEHANDLER && filterType!= WORKLIST_TYPEUSER)
				filterType = WORKLIST_TYPEHANDLER;
			p.setValue("type", Integer.toString(filterType));

		p.setValue("handler", handler);

		if (sortBy != WORKLIST_SORTBY_READY && sortBy !=WORKLIST_SORTBY_PRI)
			sortBy = WORKLIST_SORTBY_PRI;
		p.setValue("sort", Integer.toString(sortBy));

		p.setValue("filter", "");

		int rc = xmit(t);
		return rc;
	}
	/**
	 * Must follow a retrieve, because type, handler and sort come from the fields that retrieve
	 * stored.
	 */
	private int close()
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, "$QUEUEMNGR$", asysCmnd.PROCESS_USR_DELWORKLIST);
		p.setValue("type", Integer.toString(m_nFilterType));
		p.setValue("handler", m_handler);
		p.setValue("sort", Integer.toString(m_nSortBy));
		p.setValue("filter", "");

		int rc = xmit(t);
		return rc;
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else
		{
			if (m_op ==1)
			{
				asysParmResult res = (asysParmResult) t.m_data;
				// The list is rebuilt only on success. After the loop, close() sends the
				// delete-list request and its return code is discarded, so the caller still gets
				// the list request's code.
				m_vWorkItems.clear();
				for (int i = 0; i < res.count(); i++)
				{
					asysParmVector row = res.get(i);
					// Empty ids make the constructor's parse yield an empty m_procDefId, which
					// column 9 then fills.
					asysWMWorkItem workItem= new asysWMWorkItem(getConnect(), "", "");
					workItem.m_descr = row.get(0);
					workItem.m_processStartTime = row.get(1);
					workItem.m_id = row.get(2);
					workItem.m_procInstId = row.get(3);
					workItem.m_actClassId = row.get(4);
					workItem.m_handler = row.get(5);
					workItem. m_priority = row.get(6);
					workItem.m_activityCreateTime = row.get(7);
					workItem.m_activityReadyTime = row.get(8);
					workItem.m_procDefId = row.get(9);
					workItem.m_procDefRev = row.get(10);
					workItem.m_exceptionFlag = row.get(11);
					// Copying the id lets this item's checkout and complete send it as actinstid.
					workItem.m_actInstId = workItem.m_id;
					// Column 12 must be an integer string; otherwise parseInt throws, the list
					// keeps only the rows added so far, and close() is not reached.
					workItem.m_timeDeadline = Integer.parseInt(row.get(12));
					workItem.m_deadline= row.get(13);
					m_vWorkItems.addElement(workItem);
				}

				//# close the filter
				close();
			}
		}

		if (m_saveOrg)
		{
			m_xmlData = t.m_orgData;
		}
		return t.m_rCode;
	}

	/**
	 * Linear search for the first item whose m_id equals id; ret is reset on each mismatch, so a
	 * loop that ends without a match returns null.
	 */
	public asysWMWorkItem findWorkItem(String id)
	{
		asysWMWorkItem ret =null;
		for (int i= 0; i < m_vWorkItems.size();i++)
		{
			ret = (asysWMWorkItem) m_vWorkItems.elementAt(i);
			if (ret.m_id.equals(id)) break;
			ret = null;
		}
		return ret;
	}

	//-------Collection Operation
	public Vector m_vWorkItems = new Vector();
	public int getCollCount()
	{
		return m_vWorkItems.size();
	}
	public asysApiBase getCollObject(int index)
	{
		if (index >=0 && index < m_vWorkItems.size())
			return (asysApiBase) m_vWorkItems.elementAt(index);
		else
			return null;
	}
	public void removeCollObject(int index)
	{
		// Out-of-range indexes are ignored; later elements shift down one place.
		if (index >=0 && index < m_vWorkItems.size())
		{
			m_vWorkItems.removeElementAt(index);
		}
	}
}
