/*
 * Lists tables, and the columns of one table, through an adapter. Each retrieve call sends one
 * engine command and records in m_op which kind it was. On a successful reply, xmitResponse keeps
 * the whole result, and the getters read fixed positions of its rows. A failed reply records the
 * error and leaves both cached results as they were.
 */
package com.melrelix.apis.dbadmin;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

public class asysDiscoverDb extends asysApiBase
{
  private int m_op;
  /**
   * Stays null until a retrieveTables reply succeeds; m_cols likewise waits for
   * retrieveTableColumns.
   */
  private asysParmResult m_tables;
  private asysParmResult m_cols;

  public asysDiscoverDb(asysConnectBase c)
  {
    setConnect(c);
  }

  public int retrieveTables(String adapterId)
  {
    m_op = 1;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    createParm(t, adapterId, asysCmnd.STRUCDB_ADM_GETTABLES);
    return(xmit(t));
  }

  public int retrieveTableColumns(String adapterId, String table)
  {
    m_op = 2;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD,
                                  "DATA");
    asysParmHashtable p = createParm(t, adapterId, asysCmnd.STRUCDB_ADM_GETTABLECOLUMNS);
    p.setValue("table", table);
    return(xmit(t));
  }

  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) {
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    } else if (m_op == 1) {
      // Collect table names
      m_tables = (asysParmResult)t.m_data;
    } else if (m_op == 2) {
      // Collect column names
      m_cols = (asysParmResult)t.m_data;
    }
    return(t.m_rCode);
  }

  /**
   * Requires an earlier successful retrieveTables, since m_tables is set only then.
   */
  public int getTableCount()
  {
    return(m_tables.count());
  }

  public String getTableName(int idx)
  {
    // The table name is at position 2 of each row, while column values are read from positions 1
    // to 4.
    return(m_tables.get(idx).get(2));
  }

  /**
   * Requires an earlier successful retrieveTableColumns, which sets m_cols.
   */
  public int getColumnCount()
  {
    return(m_cols.count());
  }

  public String getColumnName(int idx)
  {
    return(m_cols.get(idx).get(1));
  }

  public String getColumnType(int idx)
  {
    return(m_cols.get(idx).get(2));
  }

  public String getColumnTypeName(int idx)
  {
    return(m_cols.get(idx).get(3));
  }

  public String getColumnSize(int idx)
  {
    return(m_cols.get(idx).get(4));
  }

  /**
   * Changes only the cached row and sends nothing; after setColumnSize(0, 255), getColumnSize(0)
   * returns "255".
   */
  public void setColumnSize(int idx, int newSize)
  {
    asysParmVector row = m_cols.get(idx);
    row.replace(4, Integer.toString(newSize));
  }
}
