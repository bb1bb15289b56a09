package com.melrelix.apis.data;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/** 
	Objects of this class hold the results of a query. The result information
	is filled in through setResultInfo(); if the server keeps further records
	in a server side list, more rows are fetched on demand while positioning.

	General usage:

	<pre>
	res.setRowPos(1);
	do {
		// read the current row with getElementId(), getSClass(), getColValue()
	} while (res.nextRow());
	res.close();
	</pre>
*/
public class asysDataResult extends asysApiBase { 
	/**
	 * Set just before each xmit() so xmitResponse() knows how to read the reply: 1 means close and
	 * 2 means fetch a block of rows.
	 */
	private int m_op;
	private String m_engineId = "";
	/** If the server placed more records in a server side list,
			this will contain the list Id. This is zero-length string if no list available. */
	public String m_listId = "";
	/** The size of a data row. */
	public int m_rowSize = 0;
	/**	Total records reported by the server for this result. */
	public int m_totalRecs = 0;
	/** If the query resulted in some warnings, this will contain that information. */
	public String m_warnings = "";
	/** If server side lists are available, this is the number of records
			requested from the server at one time when nextRow()/setRowPos() needs more rows. */
	public int m_maxCount = 100;
	/** Requested maximum number of records; -1 by default. */
	public int m_maxRequested = -1; 

	private asysParmResult m_curRes = null;
	private int m_curPos = 0;
	private asysParmVector m_curRow = null;
	/**
	 * The 1-based position of the first row held in m_curRes. A row at position pos sits at
	 * m_curRes index pos - m_listBase.
	 */
	private int m_listBase = 1;
	/**
	 * The 1-based server list offset of the next block to fetch; it grows by m_maxCount after each
	 * fetch.
	 */
	private int m_curServerPos = 1;
	private asysParmResult m_orgRes = null;


	/** 
		Constructs an instance of this class and associate a valid connection object
		to it so that connection related operations can be performed through it.
		@param c the connection object through which this class initiates data
			requests from the server.
	*/
	public asysDataResult(asysConnectBase c) {
		this.setConnect(c);
	}

	/** 
		Resets the position on the instance of this class to the original result.
	*/
	public void reset() {
		// Goes back to the first block received. Any block fetched later is dropped from view,
		// though the server list stays open.
		m_curRes = m_orgRes;
		m_curPos = 0;
		m_curRow = null;
		m_listBase = 1;
		m_curServerPos = 1;
	}

	/** 
		Populates the variables within the result set from the given transaction.
	*/
	public void setResultInfo(asysTransact t,String engineId) {
		m_engineId = engineId;
		asysParmHashtable p = (asysParmHashtable)t.m_parm;
		m_listId = p.getValue("listid");
		// This throws NumberFormatException if rowsize or totalrecs is missing or not numeric.
		m_rowSize = Integer.parseInt(p.getValue("rowsize"));
		m_totalRecs = Integer.parseInt(p.getValue("totalrecs"));
		m_curRes = (asysParmResult)t.m_data;
		// The original block is kept so that reset() and the column label methods always use the
		// first result's columns.
		m_orgRes = m_curRes;
		m_curPos = 0;
		m_warnings = p.getValue("warnings");
	}

	/** 
		This method is called from xmit() method when the transmit() method receives
			the response back from server. This method interpret the response and, for
			a row fetch, replaces the current result rows.
		@param t the transaction object received from server.
		@return the transmission response code.
	*/
	@Override
	public int xmitResponse(asysTransact t) {
		// Code 1 is passed back without setting an error and leaves the rows unchanged.
		if (t.m_rCode == 1) {
			// nothing to do
		} else if (t.m_rCode != 0) {
			this.setLastError(t.m_errMsg,t.m_reason1,t.m_reason2);
		} else if (m_op == 1) {
			// response for close() needs no processing
		} else if (m_op == 2) {
			// A fetch replaces the rows held; m_listBase is then moved by setRowPos() to match.
			m_curRes = (asysParmResult)t.m_data;
		}
		return t.m_rCode;
	}
	/** 
		This method will close this Data Result and release the server side list, if any. 
		DO NOT use this object after calling this method.
	*/
	public void close() {
		// A server request is sent only when a server side list exists. Clearing m_listId
		// afterwards makes a second close() do nothing.
		if (!m_listId.equals("")) {
			m_op = 1;
			asysTransact t = this.newTransact(asysCmnd.DATA_LISTCLOSE, "DATA");
			asysParmHashtable p = this.createParm(t, m_engineId, 0);
			p.setValue("listid", m_listId);
			this.xmit(t);
			m_listId = "";
		}
	}

	/** 
		Returns the count of columns in the result. You can retrieve the label
		of each column using the getColLabel() method and the value of each
		column of the current row by using getColValue().
		@return the column count.
    	@see #getColLabel
	*/
	public int getColCount() {
		// This uses the original result, so it fails if setResultInfo() has not been called.
		asysParmVector cols = m_orgRes.getColumnList();
		return cols.count();
	}
	/** 
		Returns the label of the specified column. 
		@param col the column number.
		@return the name of the column, or an empty string if out of range.
    	@see #getColCount
    	@see #getColValue
	*/
	public String getColLabel(int col) {
		String ret = "";
		asysParmVector cols = m_orgRes.getColumnList();
		if (col >= 0 && col < cols.count())
			ret = cols.get(col);
		return ret;
	}
	/** 
		Changes the current data row to a row with the given postion.
		@param pos the row position (1 or greater) to become the current row.
			That is, the first row has position 1, and the second row
			position 2, and so on.
		@return true if it succeeds; false if no such row exists.
	*/
	public boolean setRowPos(int pos) {
		boolean ret = false;
		// Without a server list, all rows are local. Positions outside 1..count return false, but
		// m_curPos still moves.
		if (m_listId.equals("")) {
			m_curPos = pos;
			if (pos >= 1 && pos <= m_curRes.count()) {
				m_curRow = m_curRes.get(pos-1); // 0 based - pos is 1 based
				ret = true;
			} else
				ret = false;
		} else if (pos < m_listBase && pos <= m_orgRes.count()) {
			// the row lies in the first block received
			reset();
			m_curPos = pos;
			if (pos >= 1) {
				m_curRow = m_curRes.get(pos-1); // 0 based - pos is 1 based
				ret = true;
			}
		} else if (pos < m_listBase || pos >= m_listBase + m_curRes.count()) {
			// fetch a block of rows from the server side list
			m_op = 2;
			asysTransact t = this.newTransact(asysCmnd.DATA_LISTREAD, "DATA");
			asysParmHashtable p = this.createParm(t, m_engineId, 0);
			p.setValue("listid", m_listId);
			// The server list holds the rows after the first block, and its start offset is 0-based.
			// For example, with m_maxCount 100, the second fetch sends start=100.
			p.setValue("start", Integer.toString(pos-1-m_orgRes.count()));
			p.setValue("count", Integer.toString(this.m_maxCount));
			int rCode = this.xmit(t);
			if (rCode == 0) {
				m_curServerPos = pos - m_orgRes.count() + m_maxCount;
				// The new block starts at the position that was asked for.
				m_listBase = pos;
				m_curPos = pos;
				m_curRow = m_curRes.get(0);
				// An empty block gives a null first row, and the method then returns false.
				if (m_curRow == null)
					ret = false;
				else
					ret = true;
			} else
				ret = false;
		} else {
			m_curPos = pos;
			// Positions outside the block were handled above.
			m_curRow = m_curRes.get(pos-m_listBase); // 0 based - pos is 1 based
			ret = true;
		}
		return ret;
	}
	/** 
		Changes the current data row to the next row.
		@return true if it succeeds; false if no such row exists.
	*/
	public boolean nextRow() {
		// The counter moves forward even when setRowPos() fails.
		m_curPos++;
		return setRowPos(m_curPos);
	}
	/** 
		Returns the element id associated with the current row.
	*/
	public String getElementId() {
		if (m_curRow != null)
			return (m_curRow.get(0));
		else
			return "";
	}
	/** 
		Returns the search class associated with the current row.
	*/
	public String getSClass() {
		if (m_curRow != null)
			return (m_curRow.get(1));
		else
			return "";
	}


	/** 
		Returns the value of the specified col associated with 
		the current row. You should call setRowPos() or some other
		positioning method before calling this method.
		@param col the column number.
		@return the value of the column for the current row.
    	@see #getColCount
    	@see #getColLabel
	*/
	public String getColValue(int col) {
		// Columns are shifted by two, so getColValue(0) reads row column 2.
		if (m_curRow != null)
		return (m_curRow.get(col+2)); // the first two cols are for elid, sclass
		else
			return "";
	}
	/** 
		Returns the warnings contained in the result. 
		
		@return the warnings.
	*/
	public String getWarnings() {
		return m_warnings;
	}

	/** 
		Not implemented; always returns an empty string.
		@param fname  the field name.
		@return an empty string.
	*/
	@Override
	public String getField(String fname) {
		return "";
	}

}
