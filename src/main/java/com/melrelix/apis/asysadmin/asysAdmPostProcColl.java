/*
 * Loads the list of post processing components from the server and keeps one asysAdmPostProc per
 * result row. retrievePostProcs sets m_op to 1 and transmits a DATA_GETPOSTPROCS transaction.
 * xmitResponse turns each row into a component that shares this object's connection, and keeps the
 * raw reply in m_xmlData when the constructor asked to save it. Lookup by id, indexed access and
 * sorting by id then work on m_postprocs.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * This object is used to represent a collection of administration 
 * post processing components in the melrelix environment.
 */

public class asysAdmPostProcColl extends asysApiBase
{
	private int m_op;
	public Vector m_postprocs = new Vector();

	public asysAdmPostProcColl(asysConnectBase connect, boolean saveOrg)
	{
		setConnect(connect);
		m_saveOrg = saveOrg;
	}
	
	public int retrievePostProcs()
	{
		// op 1: load the collection
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.DATA_GETPOSTPROCS, "DATA");
		return xmit(t);
	}

	public int xmitResponse(asysTransact t)
	{
		if (t.m_rCode != 0)
		{
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 1)
		{
			asysParmResult res = null;
			asysParmVector row = null;
			res = (asysParmResult)t.m_data;
			for ( int i = 0; i < res.count(); i++ )
			{
				row = res.get(i);
				// Columns 0 to 5 map in order to id, description, details, admin module, class id
				// and icon; a component's properties are not loaded here and need a separate
				// retrieveProperty call on it.
				asysAdmPostProc p = new asysAdmPostProc(getConnect());
				p.m_id = row.get(0);
				p.m_descr = row.get(1);
				p.m_details = row.get(2);
				p.m_adminModule = row.get(3);
				p.m_postProcClassId =  row.get(4);
				p.m_icon = row.get(5);
				m_postprocs.addElement(p);
			}
		}	
		// The raw reply is copied whether or not the call succeeded.
		if ( m_saveOrg ) m_xmlData = t.m_orgData;
		return t.m_rCode;
	}

	public asysAdmPostProc findPostProc(String id)
	{
		asysAdmPostProc ret = null;
		// Linear scan that returns the first component whose id equals the argument; ret is reset
		// after each miss, so a scan with no match returns null.
		for ( int i = 0; i < m_postprocs.size(); i++ )
		{
			ret = (asysAdmPostProc)m_postprocs.elementAt(i);	
			if ( ret.m_id.equals(id) ) break;
			ret = null;
		}
		return ret;
	}
	
	public int getCollCount()
	{
		return m_postprocs.size();
	}

	public asysApiBase getCollObject(int index)
	{
		if ( index >= 0 && index < m_postprocs.size() )
		{
			return (asysApiBase)m_postprocs.elementAt(index);
		}
		return null;
	}

	public synchronized void sort()
	{
		Vector items = new Vector();
		// The vector is sorted through an array copy and then replaced by a new Vector that holds
		// the sorted order.
		Object[] arr = m_postprocs.toArray();
		Arrays.sort(arr, new PostProcComparator());
		List list = Arrays.asList( arr );
		if (items.addAll(list))
		{
			m_postprocs.clear();
			m_postprocs = items;
		}
	}

	// Inner class implements the Comparator interface
	 class PostProcComparator implements Comparator
	 {
		 public int compare(Object o1, Object o2)
		 {
			 // Cast the objects to postproc objects
			 asysAdmPostProc pp1 = (asysAdmPostProc)o1;
			 asysAdmPostProc pp2 = (asysAdmPostProc)o2;
			 
			 // Compare the two postproc ids
			 String id1 = pp1.m_id;
			 String id2 = pp2.m_id;
			 // Null ids sort before any non-null id and two nulls compare equal; for ids "b",
			 // null, "a" the sorted order is null, "a", "b".
			 if ( id1 != null && id2 != null )
			 {
				 return id1.compareTo(id2);
			 }
			 else if ( id1 != null && id2 == null )
			 {
				 return 1;
			 }
			 else if ( id1 == null && id2 != null )
			 {
				 return -1;
			 }
			 return 0;
		 }
	}

}
