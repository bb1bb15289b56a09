/*
 * Manages a process definition, identified by m_id, against a revision source m_from, initially
 * staging. It can retire or restore a revision, download or upload the definition file as lines,
 * list field types and revisions, and run a statistics query. Each request sets m_op before xmit,
 * and xmitResponse uses it to choose which public result field receives the reply data. An upload
 * stores the reply in m_iFile just as a download does. makeFileStream and makeFileInternal convert
 * between the line list and a byte stream in the same "Unicode" charset, so a downloaded file can
 * be edited and sent back.
 */
package com.melrelix.apis.process;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.StringTokenizer;

public class asysAdmProcProd extends asysApiBase {
	private int                     m_op;

	public String 					m_id = "";
	public String		            m_from = "staging";

	/**
	 * Definition file as name/value rows, one line per row in the value, with an empty name.
	 */
	public asysParmList  			m_iFile;
	public asysParmResult			m_fieldTypes;
	public asysParmResult 			m_revs;
	
	public asysParmResult			m_qResult;

	public asysAdmProcProd(asysConnectBase c) {
		setConnect(c);
	}

	public void setInfo(String id, String from)
	{
		m_id = id;
		m_from = from;
	}

	public int retireRevision(String rev)
	{
		// Retire and unretire use m_op 1, for which xmitResponse keeps nothing beyond the return
		// code.
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_USR_RETIREREV);
		p.setValue("rev", rev);

		return xmit(t);
	}

	public int unRetireRevision(String rev)
	{
		m_op = 1;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_USR_UNRETIREREV);
		p.setValue("rev", rev);

		return xmit(t);
	}
	
	public int retrieveFile()
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMPROD_GETDEFFILE);
		p.setValue("from", m_from);

		return xmit(t);
	}

	public int uploadFile(ByteArrayOutputStream bs) throws Exception
	{
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMPROD_PUTDEFFILE);
		// The stream is split into lines before sending; a decoding failure is thrown from here
		// before any transaction is sent.
		t.m_data = makeFileInternal(bs);
		
		p.setValue("from", m_from);

		return xmit(t);
	}
	
	public int retrieveFieldTypes()
	{
		m_op = 3;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		// Field types are asked of $ADMIN$ rather than this process, so m_id is not needed for
		// this call.
		createParm(t, "$ADMIN$", asysCmnd.PROCESS_ADM_GETFIELDTYPES);

		return xmit(t);
	}
	
	public int retrieveRevisions()
	{
		m_op = 4;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		createParm(t, m_id, asysCmnd.PROCESS_USR_GETPROCREVTABLES);

		return xmit(t);
	}
	
	/**
	 * Column count and row size go as decimal strings alongside the SQL and identifiers.
	 */
	public int executeQuery(String rev, String sql, String actDef, String pinst, String ainst, int resCols, int resRowSize)
	{
		m_op = 5;
		asysTransact t = newTransact(asysCmnd.PROCESS_PROCCMD, "PROCESS");
		asysParmHashtable p = createParm(t, m_id, asysCmnd.PROCESS_ADMPROD_STATQUERY);
		p.setValue("rev", rev);
		p.setValue("sql", sql);
		p.setValue("actdef", actDef);
		p.setValue("pinst", pinst);
		p.setValue("ainst", ainst);
		p.setValue("cols", Integer.toString(resCols));
		p.setValue("rowsize", Integer.toString(resRowSize));

		return xmit(t);
	}
	
	public int xmitResponse(asysTransact t)
	{
		// On failure the error is recorded and all stored results keep their earlier values.
		if (t.m_rCode != 0) {
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else if (m_op == 2)
		{
			m_iFile = (asysParmList)t.m_data;
		}
		else if (m_op == 3)
		{
			m_fieldTypes = (asysParmResult)t.m_data;
		}
		else if (m_op == 4)
		{
			m_revs = (asysParmResult)t.m_data;
		}
		else if (m_op == 5)
		{
			m_qResult = (asysParmResult)t.m_data;
		}

		return t.m_rCode;
	}
	
	/**
	 * Joins the value of each row of m_iFile, ending each with CRLF, and encodes the text with
	 * Java's "Unicode" charset (UTF-16 with a byte-order mark). Any exception, including an
	 * m_iFile that was never loaded, yields null.
	 */
	public ByteArrayInputStream makeFileStream()
	{
		try {
			StringWriter xml = new StringWriter(2000);
			
			int i=0;
			while (i<m_iFile.count())
			{
				asysParmNameValue row = (asysParmNameValue)m_iFile.get(i);

				xml.write(row.m_value);
				xml.write("\r\n");

				i++;
			}
			
			return new ByteArrayInputStream(xml.toString().getBytes("Unicode"));
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Decodes the bytes as "Unicode" and splits on CR and LF as separate delimiters.
	 * StringTokenizer skips runs of delimiters, so blank lines are not kept: "a\r\n\r\nb" gives
	 * two rows, a and b.
	 */
	private asysParmList makeFileInternal(ByteArrayOutputStream bs) throws Exception
	{
		StringTokenizer st = new StringTokenizer(new String(bs.toByteArray(), "Unicode"), "\r\n");
		asysParmList res = new asysParmList();

		while (st.hasMoreTokens())
		{
			String line = st.nextToken();
			if (line.length() > 0)
			{
				asysParmNameValue row = new asysParmNameValue("", line);	
				res.add(row);
			}
		}
		
		return res;
	}

	public int getFieldTypeCount()
	{
		return m_fieldTypes.count();
	}

	/**
	 * Field-type rows hold the id in column 0 and the description in column 1, and an index out of
	 * range gives "". The range check still needs field types to have been retrieved.
	 */
	public String getFieldTypeId(int idx)
	{
		if (idx < 0 || idx >= m_fieldTypes.count()) return "";
		asysParmVector row = m_fieldTypes.get(idx);
		return row.get(0);
	}

	public String getFieldTypeDescr(int idx)
	{
		if (idx < 0 || idx >= m_fieldTypes.count()) return "";
		asysParmVector row = m_fieldTypes.get(idx);
		return row.get(1);
	}

	/**
	 * Returns 0 until revisions have been retrieved; the other revision getters call count()
	 * directly and need a successful retrieveRevisions first.
	 */
	public int getRevCount()
	{
		int ret = 0;

		if (m_revs != null) ret = m_revs.count();

		return ret;
	}

	/**
	 * Revision rows hold the revision, index, server, gateway and status in columns 4 to 8; an
	 * index out of range gives "".
	 */
	public String getRevision(int idx)
	{
		if (idx < 0 || idx >= m_revs.count()) return "";
		asysParmVector row = m_revs.get(idx);
		return row.get(4);
	}

	public String getRevIndex(int idx)
	{
		if (idx < 0 || idx >= m_revs.count()) return "";
		asysParmVector row = m_revs.get(idx);
		return row.get(5);
	}

	public String getRevServer(int idx)
	{
		if (idx < 0 || idx >= m_revs.count()) return "";
		asysParmVector row = m_revs.get(idx);
		return row.get(6);
	}

	public String getRevGateway(int idx)
	{
		if (idx < 0 || idx >= m_revs.count()) return "";
		asysParmVector row = m_revs.get(idx);
		return row.get(7);
	}

	public String getRevStatus(int idx)
	{
		if (idx < 0 || idx >= m_revs.count()) return "";
		asysParmVector row = m_revs.get(idx);
		return row.get(8);
	}
}
