/*
 * Fans one search request out to every component index in a snapshot, translating field and column
 * names per index through the snapshot's field maps, then drives each index through open, chunked
 * read and close replies. start sends the per-index searches and records a compIndex only for each
 * send that succeeded. response routes each reply by index id to its compIndex and acts on that
 * index's state. Rows are merged into one shared result, either a spool list created on the first
 * row or the in-memory m_res. When every tracked index reaches state 0, response returns the
 * merged columns, totals and warnings and removes the request from the parent.
 */
package com.melrelix.agents.data.searchaggr;

import com.melrelix.agents.asysListMngr;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmField;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransState;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysListSpool;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class aggrSearchTrans
  extends aggrTrans
{
  private static final int MAXCOLSIZE = 50;
  
  private String m_indexid;
  private String m_max;
  private String m_access;
  private String m_orderby;
  private String m_collist;
  /**
   * Requested columns split on ";", in request order; this order fixes the output column layout,
   * and entries starting with "$" are passed through to every index without mapping.
   */
  private Vector m_vCollist;
  
  private asysListMngr m_lMngr;
  
  private asysListSpool m_spool = null;
  
  private asysParmResult m_res = null;
  
  /**
   * False only when the request's islist is "0"; when true, digestRecords sends rows to a spool
   * list instead of m_res.
   */
  private boolean m_isList = true;
  
  /**
   * Counts rows actually merged; a row counts toward the spool total only when addRow accepts it.
   */
  private int m_totalrecs = 0;
  
  /**
   * Per-index errors, joined by " :: ", returned as the "warnings" parameter.
   */
  private StringBuffer m_rspWarning = new StringBuffer();
  
  /**
   * One compIndex per component search that was sent successfully; allDone and findCompIndex look
   * only here.
   */
  private Vector m_rsps = new Vector();
  
  /**
   * Reads the request parameters, builds the result header from the column list, and sends one
   * search per component index. Position i in the snapshot's m_indexes matches position i in
   * m_fieldMaps, m_engines and m_addrs.
   */
  public synchronized void start(aggrMain parent, asysTransState ts, int transId, aggrSnapshot ss, asysListMngr lMngr)
  {
    super.start(parent, ts, transId, ss);
    
    asysParmHashtable pSrc = (asysParmHashtable)this.m_trans.m_parm;
    
    this.m_indexid = pSrc.getValue("indexid");
    this.m_max = pSrc.getValue("max");
    this.m_access = pSrc.getValue("access");
    this.m_orderby = pSrc.getValue("orderby");
    
    this.m_collist = pSrc.getValue("collist");
    this.m_vCollist = parseColList(this.m_collist);
    if (pSrc.getValue("islist").equals("0")) {
      this.m_isList = false;
    } else {
      this.m_isList = true;
    }
    this.m_res = new asysParmResult();
    asysParmVector colList = this.m_res.getColumnList();
    asysParmVector colClass = this.m_res.getColumnClass();
    // Built-in "$" placeholders get display headers, other names are kept as given, and every
    // column class is left empty.
    for (int i = 0; i < this.m_vCollist.size(); i++)
    {
      String retCol = (String)this.m_vCollist.elementAt(i);
      if (retCol.equals("$ELEMENTID$")) {
        retCol = "Element ID";
      } else if (retCol.equals("$DESCR$")) {
        retCol = "Description";
      } else if (retCol.equals("$SCLASS$")) {
        retCol = "SClass ID";
      } else if (retCol.equals("$ECLASS$")) {
        retCol = "EClass ID";
      } else if (retCol.equals("$INDEXID$")) {
        retCol = "Index ID";
      } else if (retCol.equals("$GATEWAY$")) {
        retCol = "Adapter ID";
      }
      colList.add(retCol);
      colClass.add("");
    }
    this.m_lMngr = lMngr;
    
    asysParmList flds = (asysParmList)this.m_trans.m_data;
    for (int i = 0; i < ss.m_indexes.size(); i++) {
      startCompSearch(i, flds, this.m_orderby);
    }
    // If no search was sent, because each index was skipped or its send failed, m_rsps is empty
    // and allDone is true, so the request ends at once with code 3 and reason 6903.
    if (allDone())
    {
      ts.m_resRcode = 3;
      ts.m_resReason = 6903;
      ts.m_resDefMsg = "No aggregate index search sources to handle search request.";
      
      ts.m_state = 8;
      ts.m_trans = this.m_trans;
      
      this.m_parent.removeRequest(Integer.toString(this.m_transId));
    }
  }
  
  /**
   * Handles a reply from one component index and advances that index's state. While any index is
   * still active, ts keeps the pending state 12 with a null transaction, as aggrTrans.start sets
   * it.
   */
  public synchronized void response(asysTransState ts, asysParmHashtable p)
  {
    asysTransact t = ts.m_trans;
    
    String indexId = p.getValue("indexid");
    compIndex ci = findCompIndex(indexId);
    if (ci.m_state == 1) {
      handleOpenRsp(ci, t);
    } else if (ci.m_state == 2) {
      handleReadRsp(ci, t);
    } else if (ci.m_state == 3) {
      handleCloseRsp(ci, t);
    }
    if (!allDone())
    {
      ts.m_trans = null;
      ts.m_state = 12;
    }
    else
    {
      asysParmHashtable pRet = new asysParmHashtable();
      // For example, 4 requested columns give a rowsize of 200, the same width digestRecords uses
      // when it creates the spool.
      pRet.setValue("rowsize", Integer.toString(this.m_vCollist.size() * 50));
      pRet.setValue("indexid", this.m_indexid);
      pRet.setValue("totalrecs", Integer.toString(this.m_totalrecs));
      pRet.setValue("warnings", this.m_rspWarning.toString());
      if (this.m_spool != null)
      {
        pRet.setValue("listid", this.m_spool.m_listId);
        this.m_spool.setLastRow();
      }
      else
      {
        pRet.setValue("listid", "");
      }
      ts.m_resData = this.m_res;
      ts.m_trans = this.m_trans;
      ts.m_resParm = pRet;
      // State 7 is chosen only when rows are held in memory, there is at least one row, and
      // FilterAlg is 1; every other case ends with state 8.
      if ((this.m_spool != null) || (this.m_res.count() <= 0) || 
        (this.m_ss.m_FilterAlg != 1)) {
        ts.m_state = 8;
      } else {
        ts.m_state = 7;
      }
      this.m_parent.removeRequest(Integer.toString(this.m_transId));
    }
  }
  
  /**
   * Translates the query fields into this index's column names and sends a DATA_INDEXSEARCH for
   * it.
   */
  private void startCompSearch(int compIdx, asysParmList flds, String orderBy)
  {
    Hashtable fmap = (Hashtable)this.m_ss.m_fieldMaps.elementAt(compIdx);
    
    asysParmList dstFlds = new asysParmList();
    for (int i = 0; i < flds.count(); i++)
    {
      asysParmField fld = (asysParmField)flds.get(i);
      asysParmField dstFld;
      // A field with a column name is renamed through the map. If the column is unmapped, the
      // field is dropped, or the whole index is skipped with nothing sent when MissFieldAlg is 1.
      // A field with an empty column is copied as is.
      if (fld.m_col.length() > 0)
      {
        String dstCol = (String)fmap.get(fld.m_col);
        if (dstCol != null)
        {
          dstFld = copyField(fld, dstCol);
          dstFlds.add(dstFld);
        }
        else if (this.m_ss.m_MissFieldAlg == 1)
        {
          return;
        }
      }
      else
      {
        dstFld = copyField(fld, "");
        dstFlds.add(dstFld);
      }
    }
    // An index left with no fields after translation gets no search and is never tracked.
    if (dstFlds.count() > 0)
    {
      StringBuffer dstCols = new StringBuffer();
      // Builds the index's column list: "$" columns pass through, mapped columns are renamed, and
      // unmapped ones are left out. For example, "$DESCR$;name;zip" with only name→nm mapped gives
      // "$DESCR$;nm".
      for (int i = 0; i < this.m_vCollist.size(); i++)
      {
        String col = (String)this.m_vCollist.elementAt(i);
        String addCol = "";
        if (col.startsWith("$")) {
          addCol = col;
        } else {
          String dstCol = (String)fmap.get(col);
          if (dstCol != null) {
            addCol = dstCol;
          }
        }
        if (addCol.length() > 0)
        {
          if (dstCols.length() > 0) {
            dstCols.append(";");
          }
          dstCols.append(addCol);
        }
      }
      // This reassigns only the local parameter, so each index translates the original m_orderby.
      orderBy = parseOrderBy(orderBy, fmap);
      
      asysTransact t = buildFrwdTransact(this.m_trans);
      
      asysParmHashtable p = new asysParmHashtable();
      p.setValue("indexid", (String)this.m_ss.m_indexes.elementAt(compIdx));
      p.setValue("max", this.m_max);
      p.setValue("access", this.m_access);
      p.setValue("orderby", orderBy);
      p.setValue("collist", dstCols.toString());
      // Forced to "1" so every component answers with a list id, which is then read in chunks.
      p.setValue("islist", "1");
      String fullId = (String)this.m_ss.m_engines.elementAt(compIdx);
      fullId = fullId + "::" + (String)this.m_ss.m_indexes.elementAt(compIdx) + "::DEF";
      p.m_id = fullId;
      p.m_subCmd = asysCmnd.DATA_INDEXSEARCH;
      
      t.m_parm = p;
      t.m_data = dstFlds;
      // The compIndex is recorded only after a successful send, so allDone never waits on an index
      // whose send failed.
      if (this.m_parent.m_kernal.m_shell.send(t, "DATA", (String)this.m_ss.m_addrs.elementAt(compIdx)))
      {
        compIndex ci = new compIndex();
        ci.m_compIdx = compIdx;
        ci.m_indexId = ((String)this.m_ss.m_indexes.elementAt(compIdx));
        ci.m_resCols = dstCols.toString();
        this.m_rsps.addElement(ci);
      }
    }
  }
  
  /**
   * Returns a new field with the same index, operators and value as f but with column newCol.
   */
  private asysParmField copyField(asysParmField f, String newCol)
  {
    asysParmField ret = new asysParmField();
    ret.m_index = f.m_index;
    ret.m_col = newCol;
    ret.m_colOper = f.m_colOper;
    ret.m_value = f.m_value;
    ret.m_oper = f.m_oper;
    
    return ret;
  }
  
  /**
   * StringTokenizer skips empty tokens, so "a;;b" yields two entries and an empty string yields an
   * empty vector.
   */
  private Vector parseColList(String cols)
  {
    Vector ret = new Vector();
    
    StringTokenizer st = new StringTokenizer(cols, ";");
    while (st.hasMoreTokens())
    {
      String rcol = st.nextToken();
      ret.addElement(rcol);
    }
    return ret;
  }
  
  /**
   * Splits on spaces and rewrites only the third word through colMap, keeping a trailing space.
   * For example, "ORDER BY name DESC" with name→nm gives "ORDER BY nm DESC ", and an unmapped name
   * gives "".
   */
  private String parseOrderBy(String orderBy, Hashtable colMap)
  {
    int orderPos = 0;
    StringBuffer ret = new StringBuffer();
    StringTokenizer st = new StringTokenizer(orderBy, " ");
    while (st.hasMoreTokens())
    {
      String wrd = st.nextToken();
      // the third word is the column name; an unmapped column drops the whole clause
      if (orderPos == 2)
      {
        String dstCol = (String)colMap.get(wrd);
        if (dstCol == null)
        {
          ret.setLength(0);
          break;
        }
        ret.append(dstCol);
        ret.append(" ");
      }
      else
      {
        ret.append(wrd);
        ret.append(" ");
      }
      orderPos++;
    }
    return ret.toString();
  }
  
  /**
   * On success it stores the total and list id. A total of 0 finishes the index without a close;
   * otherwise the first chunk is requested, and a failed send also finishes the index. An error
   * reply adds a warning and finishes the index.
   */
  private void handleOpenRsp(compIndex ci, asysTransact t)
  {
    if (t.m_rCode == 0)
    {
      asysParmHashtable p = (asysParmHashtable)t.m_parm;
      
      ci.m_totalrecs = Integer.parseInt(p.getValue("totalrecs"));
      
      ci.m_listid = p.getValue("listid");
      if (ci.m_totalrecs == 0) {
        ci.m_state = 0;
      }
      else if (readNextChunk(ci)) {
        ci.m_state = 2;
      } else {
        ci.m_state = 0;
      }
    }
    else
    {
      if (this.m_rspWarning.length() > 0) {
        this.m_rspWarning.append(" :: ");
      }
      this.m_rspWarning.append("Index ");
      this.m_rspWarning.append(ci.m_indexId);
      this.m_rspWarning.append(" error (" + t.m_errMsg + ")");
      ci.m_state = 0;
    }
  }
  
  /**
   * m_readLoc was already advanced when the chunk was requested, so comparing it with the total
   * decides between reading more and closing the list.
   */
  private void handleReadRsp(compIndex ci, asysTransact t)
  {
    if (t.m_rCode == 0)
    {
      asysParmResult res = (asysParmResult)t.m_data;
      
      digestRecords(ci, res);
      ci.m_readSoFar += res.count();
      // With a total of 250, chunks are requested at 0 (100), 100 (100) and 200 (50). After the
      // third reply m_readLoc is 250, so the list is closed.
      if (ci.m_readLoc < ci.m_totalrecs)
      {
        if (readNextChunk(ci)) {
          ci.m_state = 2;
        } else {
          ci.m_state = 0;
        }
      }
      else if (closeList(ci)) {
        ci.m_state = 3;
      } else {
        ci.m_state = 0;
      }
    }
    else
    {
      if (this.m_rspWarning.length() > 0) {
        this.m_rspWarning.append(" :: ");
      }
      this.m_rspWarning.append("Index ");
      this.m_rspWarning.append(ci.m_indexId);
      this.m_rspWarning.append(" error reading list (" + t.m_errMsg + ")");
      ci.m_state = 0;
    }
  }
  
  /**
   * Any close reply finishes the index, whatever its result.
   */
  private void handleCloseRsp(compIndex ci, asysTransact t)
  {
    ci.m_state = 0;
  }
  
  /**
   * Requests up to 100 rows starting at m_readLoc and advances m_readLoc even when the send fails;
   * the caller then sets state 0.
   */
  private boolean readNextChunk(compIndex ci)
  {
    asysParmHashtable p = new asysParmHashtable();
    p.setValue("listid", ci.m_listid);
    p.setValue("start", Integer.toString(ci.m_readLoc));
    int recsToRead = 100;
    if (ci.m_totalrecs - ci.m_readLoc < 100) {
      recsToRead = ci.m_totalrecs - ci.m_readLoc;
    }
    p.setValue("count", Integer.toString(recsToRead));
    String fullId = (String)this.m_ss.m_engines.elementAt(ci.m_compIdx);
    fullId = fullId + "::" + (String)this.m_ss.m_indexes.elementAt(ci.m_compIdx) + "::DEF";
    p.m_id = fullId;
    p.setValue("indexid", (String)this.m_ss.m_indexes.elementAt(ci.m_compIdx));
    
    asysTransact t = buildFrwdTransact(this.m_trans);
    t.m_cmd = asysCmnd.DATA_LISTREAD;
    t.m_parm = p;
    t.m_data = null;
    boolean sendOk = this.m_parent.m_kernal.m_shell.send(t, "DATA", (String)this.m_ss.m_addrs.elementAt(ci.m_compIdx));
    ci.m_readLoc += recsToRead;
    
    return sendOk;
  }
  
  private boolean closeList(compIndex ci)
  {
    asysParmHashtable p = new asysParmHashtable();
    p.setValue("listid", ci.m_listid);
    String fullId = (String)this.m_ss.m_engines.elementAt(ci.m_compIdx);
    fullId = fullId + "::" + (String)this.m_ss.m_indexes.elementAt(ci.m_compIdx) + "::DEF";
    p.m_id = fullId;
    p.setValue("indexid", (String)this.m_ss.m_indexes.elementAt(ci.m_compIdx));
    
    asysTransact t = buildFrwdTransact(this.m_trans);
    t.m_cmd = asysCmnd.DATA_LISTCLOSE;
    t.m_parm = p;
    
    boolean sendOk = this.m_parent.m_kernal.m_shell.send(t, "DATA", (String)this.m_ss.m_addrs.elementAt(ci.m_compIdx));
    
    return sendOk;
  }
  
  /**
   * Rebuilds each component row into the requested column layout and adds it to the spool or to
   * m_res. The spool is created on the first call in list mode, so it is shared by all indexes.
   */
  private void digestRecords(compIndex ci, asysParmResult res)
  {
    if ((this.m_isList) && (this.m_spool == null))
    {
      if (this.m_ss.m_FilterAlg == 1) {
        this.m_spool = this.m_lMngr.createList(this.m_vCollist.size() * 50, "USER_ANY");
      } else {
        this.m_spool = this.m_lMngr.createList(this.m_vCollist.size() * 50, "");
      }
      this.m_spool.setColInfo(this.m_res.getColumnList(), this.m_res.getColumnClass());
    }
    Hashtable fmap = (Hashtable)this.m_ss.m_fieldMaps.elementAt(ci.m_compIdx);
    for (int i = 0; i < res.count(); i++)
    {
      asysParmVector src = res.get(i);
      asysParmVector dst = new asysParmVector();
      
      // The first two source values are copied unchanged as the row's leading pair.
      dst.setValues(src.get(0), src.get(1));
      
      // The source row holds values only for the columns this index was sent, in the same order,
      // from position 2. colIdx walks them while unmapped requested columns get "". For example,
      // with "$DESCR$;name;zip" and only name mapped, source positions 2 and 3 fill the first two
      // columns and zip is "".
      int colIdx = 2;
      for (int j = 0; j < this.m_vCollist.size(); j++)
      {
        String col = (String)this.m_vCollist.elementAt(j);
        
        boolean added = false;
        if (col.startsWith("$"))
        {
          dst.setValues(src.get(colIdx));
          colIdx++;
          added = true;
        }
        else
        {
          String dstCol = (String)fmap.get(col);
          if (dstCol != null)
          {
            dst.setValues(src.get(colIdx));
            colIdx++;
            added = true;
          }
        }
        if (!added) {
          dst.setValues("");
        }
      }
      if (this.m_spool != null)
      {
        if (this.m_spool.addRow(dst)) {
          this.m_totalrecs++;
        }
      }
      else
      {
        this.m_res.add(dst);
        this.m_totalrecs++;
      }
    }
  }
  
  /**
   * Progress of one component index. m_state is 1 while the open reply is awaited, 2 while
   * reading, 3 while closing, and 0 when finished. m_readLoc is the next row to request.
   */
  private class compIndex
  {
    public int m_compIdx;
    public String m_indexId;
    public String m_resCols;
    public int m_state = 1;
    
    public int m_totalrecs = 0;
    public String m_listid = "";
    public int m_readSoFar = 0;
    public int m_readLoc = 0;
    
    private compIndex() {}
  }
  
  /**
   * Linear search by index id; returns the first match, or null when none is tracked.
   */
  private compIndex findCompIndex(String indexId)
  {
    for (int i = 0; i < this.m_rsps.size(); i++)
    {
      compIndex tst = (compIndex)this.m_rsps.elementAt(i);
      if (tst.m_indexId.equals(indexId)) {
        return tst;
      }
    }
    return null;
  }
  
  /**
   * True when every tracked index has state 0, including when none are tracked.
   */
  private boolean allDone()
  {
    boolean done = true;
    for (int i = 0; i < this.m_rsps.size(); i++)
    {
      compIndex tst = (compIndex)this.m_rsps.elementAt(i);
      if (tst.m_state > 0)
      {
        done = false;
        break;
      }
    }
    return done;
  }
}
