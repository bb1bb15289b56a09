/*
 * Holds one post processing component's descriptive fields and, on request, its property
 * name/value pairs fetched from an engine. retrieveProperty sets m_op to 1 and transmits a
 * forwarded "info" command for m_id. xmitResponse then copies each result row into the two
 * parallel vectors, or records the error when the return code is nonzero. getField and
 * getFieldCount expose the fields and pairs by upper-case name; unknown names give "" or 0.
 */
package com.melrelix.apis.asysadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * This object is used to represent an administration post
 * processing component in the melrelix environment.
 */

public class asysAdmPostProc extends asysApiBase
{
	private int m_op;
	public String m_id;
	public String m_descr;
	public String m_details;
	public String m_adminModule;
	public Vector  m_props = new Vector();
	public Vector  m_propVals = new Vector();
	public String m_postProcClassId;
	public String m_icon;

	public asysAdmPostProc(asysConnectBase connect)
	{
		setConnect(connect);
	}
		
	public int retrieveProperty(String thruEngine)
	{
		// op 1: load the property / value pairs
		m_op = 1;
		// Both vectors are emptied first, so a repeated retrieve replaces the earlier pairs
		// instead of appending to them.
		m_props.clear();
		m_propVals.clear();
		asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
		asysParmHashtable p = createParm(
			t, thruEngine, asysCmnd.NATIVE_FORWARDPOSTPROC);
		p.setValue("id", m_id);
		p.setValue("pproccmd", "info");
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
				// Column 0 is the property name and column 1 its value; adding both for each row
				// keeps index i of m_props and m_propVals on the same pair.
				m_props.addElement(row.get(0));
				m_propVals.addElement(row.get(1));
			}
		}
		return t.m_rCode;
	}
	
	public String getField(String fname)
	{
		if ( fname.equals("ID") ) return m_id;
		if ( fname.equals("DESCR") ) return m_descr;
		if ( fname.equals("DETAILS") ) return m_details;
		if ( fname.equals("ADMINMODULE") ) return m_adminModule;
		return "";
	}

	public int getFieldCount(String fname)
	{
		if ( fname.equals("PROP") || fname.equals("PROPVALUE") )
		{
			// Both names share one count because the two vectors are filled in step.
			return m_props.size();
		}
		return 0;
	}

	public String getField(String fname, int index)
	{
		if ( fname.equals("PROP") )
		{
			// An index at or past the end yields the literal text "Index out of bounds" rather
			// than an exception.
			if ( index >= m_props.size() )
			{
				return "Index out of bounds";
			}
			return (String)m_props.elementAt(index);
		}
		else if ( fname.equals("PROPVALUE") )
		{
			if ( index >= m_propVals.size() )
			{
				return "Index out of bounds";
			}
			return (String)m_propVals.elementAt(index);
		}
		return "";
	}

}
