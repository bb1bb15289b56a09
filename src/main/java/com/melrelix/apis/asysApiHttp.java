/*
 * Fetches a web file through the connection: getWebFile sends a GETFILE transaction, and on a zero
 * return code xmitResponse takes the stream the http connection kept as m_bFile.
 */
package com.melrelix.apis;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;

public class asysApiHttp extends asysApiBase
{
	private static final int GETFILE = 10000;
	private static final int PUTFILE = 10001;
	
	private int m_op;
	
	public ByteArrayInputStream m_bFile;
	
	public asysApiHttp (asysConnectBase c)
	{
		setConnect (c);
	}
	
	public int getWebFile (String file)
	{
		m_op = 1;
		asysTransact t = newTransact (GETFILE, "");
		asysParmHashtable p = new asysParmHashtable ();
		p.setValue ("file", file);
		t.m_parm = p;
		
		return xmit (t);
	}
	
	public int xmitResponse (asysTransact t)
	{
		int ret = t.m_rCode;
		
		if (t.m_rCode != 0)
			setLastError (t.m_errMsg, t.m_reason1, t.m_reason2);
		else if (m_op == 1)
		{
			// The cast needs an asysConnectHttp connection; any other connection type throws
			// ClassCastException here.
			asysConnectHttp hCon = (asysConnectHttp)getConnect ();
			m_bFile = hCon.m_bFile;
		}
		
		return ret;
	}
	
}
