package com.melrelix.apis.misc;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

/**
 * This class is used to pass back a result list, which may be browsed from the
 * server in chunks.
 */
public class asysAgentResult extends asysApiBase
{
   /** This property specifies the maximum number of records requested from the server 
       per fetch; defaults to 1000. */
   public int m_maxCount;

   /**
    * 1 while closing the list, 2 while fetching the next chunk; read by xmitResponse.
    */
   private int m_op;
   private String m_engineId;   // Agent Engine Id
   private String m_agentId;    // Agent Id; used for browsing the result
   public String m_listId;
   public int m_rowSize;

   public int m_totalRecs;

   /**
    * For a server list this holds only the current chunk; m_listBase is the 1-based row number of
    * its first entry.
    */
   private asysParmResult m_curRes;    // current working set of data
   private int m_curPos;
   private asysParmVector m_curRow;
   private int m_listBase;             // based on m_orgRes position
   /**
    * 1-based server position of the next chunk to fetch; the request sends it minus one as
    * "start".
    */
   private int m_curServerPos;         // relative position in the list on server

   private asysParmResult m_orgRes;    // original results from server


   /**
    * Constructor. 
    * An application should *not* create objects of this class directly.
    * @param connect Connection object.
    */
   public asysAgentResult(asysConnectBase connect)
   {
      m_engineId = "";
      m_agentId = "";
      m_listId = "";
      m_rowSize = 0;
      m_totalRecs = 0;
      m_maxCount = 1000;

      m_curRes = null;
      m_curPos = 0;
      m_curRow = null;
      // Both start at 1 so the first fetch asks for start 0 and the cache base matches row 1.
      m_listBase = 1;
      m_curServerPos = 1;
      m_orgRes = null;

      setConnect(connect);
   }


   /** 
    * Moves "cursor" back to the top of the list.
    */
   public void reset()
   {
      // Only the local cursor is reset; the server list stays open and later fetches start from
      // row 1 again.
      m_curRes = m_orgRes;
      m_curPos = 0;
      m_curRow = null;
      m_listBase = 1;
      m_curServerPos = 1;
   }


   // this method should be called by the owning object when it obtained the asysResult (generic)
   public void setResultInfo(asysTransact transact, String engineId, String agentId)
   {
      m_engineId = engineId;
      m_agentId = agentId;
      // Expects a hashtable parameter with numeric "rowsize" and "totalrecs"; a missing or
      // non-numeric value throws NumberFormatException.
      asysParmHashtable parmHash = (asysParmHashtable)transact.m_parm;
      m_listId = parmHash.getValue("listid");
      m_rowSize = Integer.parseInt(parmHash.getValue("rowsize"));
      m_totalRecs = Integer.parseInt(parmHash.getValue("totalrecs"));

      m_curRes = (asysParmResult)transact.m_data;
      // The first chunk is kept so reset and the column labels can use it after later fetches
      // replace m_curRes.
      m_orgRes = m_curRes;
      m_curPos = 0;
   }


   /** 
    * This function is called as a result of the transmit operation. The function additionally processes 
    * the reply depending on which function was called or which API interface is involved.
    * @param transact This parameter holds a transact for the reply.
    * @return 0 in case of success; 1 otherwise.
    */
   public int xmitResponse(asysTransact transact)
   {                    
      // Return code 1 is passed back without recording an error, and without taking the chunk.
      if (transact.m_rCode == 1)
         { }
      else if (transact.m_rCode != 0)
         setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
        else if (m_op == 1) // closing the list 
         { }
      else if (m_op == 2) // fetching next chunk from server
      {
         m_curRes = (asysParmResult)transact.m_data;
      }
      
      return transact.m_rCode;
   }


   // this function closes the list on server
   public void close()
   {
      // An empty list id means the list is local or already closed, so nothing is sent and close
      // can be called repeatedly.
      if (!m_listId.equals(""))
      {
         m_op = 1;

         asysTransact transact = newTransact(asysCmnd.DATA_GETAGENTCLOSE, m_agentId);
         transact.m_id = m_engineId;
         asysParmHashtable parmHash = new asysParmHashtable();
         parmHash.setValue("listid",  m_listId);

         transact.m_parm = parmHash;

         xmit(transact);

         // Cleared even when the transmit fails, so a second close does not resend.
         m_listId = "";
      }
   }


   /** 
    * Returns number of columns of the result.
    * @return Number of columns of the result.
    */
   public int getColCount()
   {
      // Uses the first chunk, so it works at any cursor position, but throws if no result was set.
      asysParmVector cols = m_orgRes.getColumnList();

      return cols.count();
   }


   /** 
    * Returns label of a specified column.
    * @param col Column in the result (0-based).
    * @return Label of a specified column.
    */
   public String getColLabel(int col)
   {
      asysParmVector cols = m_orgRes.getColumnList();

      if (col >= 0 && col < cols.count())
         return cols.get(col);
      else 
         return "";
   }


   /** 
    * Positions cursor on a specified row. If the result is a server-based list, positioning 
    * triggers fetching the requested chunk of data from the server (if applicable). After the 
    * cursor is properly positioned on the requested row, one may obtain values of columns.
    * @param pos Position of the row (1-based). If the position exceeds number of rows, 
    *        the function returns false.
    * @return true in case of success; false otherwise.
    */
   public boolean setRowPos(int pos)
   {
      boolean ret = false;

      // Without a list id every row is already local, so positioning is a plain bounds check on
      // the 1-based position.
      if (m_listId.equals(""))
      {
         m_curPos = pos;
         if (pos >= 1 && pos <= m_curRes.count())
         {
            m_curRow = m_curRes.get(pos - 1);
            ret = true;
         }
         else
            ret = false;
      }
      else if ((pos >= 1 && pos < m_listBase) || pos >= (m_listBase + m_curRes.count()))  // cache list; outside the cache buffer; fetch from server
      {
         // Rows of the first result are not in the server list; the list starts after them.
         if (pos <= m_orgRes.count())
         {
            reset();
            return setRowPos(pos);
         }
         m_op = 2;
         m_curServerPos = pos - m_orgRes.count();
         asysTransact transact = newTransact(asysCmnd.DATA_GETAGENTLIST, m_agentId);
         transact.m_id = m_engineId;
         asysParmHashtable parmHash = new asysParmHashtable();
         parmHash.setValue("listid",  m_listId);
         parmHash.setValue("start", Integer.toString(m_curServerPos - 1));
         parmHash.setValue("count", Integer.toString(m_maxCount));

         transact.m_parm = parmHash;

         int rCode = xmit(transact);
         if (rCode == 0)
         {
            // Advances by the requested count, not by rows returned; with m_maxCount 1000 the
            // second fetch sends start 1000.
            m_curServerPos += m_maxCount;
            // The new chunk is treated as beginning at the requested row, so row pos maps to index
            // 0.
            m_listBase = pos;      // cache base (based on original result)
            m_curPos = pos;        // requested position
            m_curRow = m_curRes.get(0);
            if (m_curRow == null)
               ret = false;
            else
               ret = true;
         }
         else 
            ret = false;
      }
      else                        // cache list; within cached buffer
      {
         m_curPos = pos;
         // Example: with m_listBase 1001 and pos 1005 this reads index 4 of the chunk.
         m_curRow = m_curRes.get(pos - m_listBase);
         ret = true;
      }

      return ret;
   }


   /** 
    * Positions cursor on the following row. If the result is a server-based list, the
    * positioning triggers fetching the following chunk of data from the server, *if* 
    * is not already there.
    * @return true in case of success; false otherwise.
    */
   public boolean nextRow()
   {
      // The cursor advances even when the move fails, so m_curPos can run past the end.
      m_curPos ++;

      return setRowPos(m_curPos);
   }


   /** 
    * Returns value at a given position of the current row. 
    * @param col Position of the column starting with 0.
    * @return Value at this particular column of the current row; an empty string if 
    *          there is no current row.
    */
   public String getColValue(int col)
   {
      String ret = "";
      
      // With no current row an empty string is returned instead of throwing.
      if (m_curRow != null)
         ret = m_curRow.get(col);

      return ret;
   }
}
