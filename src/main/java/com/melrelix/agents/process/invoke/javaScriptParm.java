/*
 * Carries one work item's descriptive strings, its attachment rows and its data fields into a
 * script, exposing them by index or by name. javaScriptWork fills the public fields and passes an
 * instance to the script both as the global "item" and as the first argument of invoke. Attachment
 * rows hold the id in column 0 and the description in column 1.
 */
package com.melrelix.agents.process.invoke;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;

import java.util.Enumeration;

public class javaScriptParm
{
  public String procDesc;
  public String startTime;
  public String actInstId;
  public String procInstId;
  public String actClassId;
  public String handler;
  public String pri;
  public String createTime;
  public String readyTime;
  public String procDef;
  public String procRev;
  public String returnValue = "";

  public asysParmResult m_attachments;
  public asysParmHashtable m_allData;

  public int getAttachCount()
  {
    return m_attachments.count();
  }

  public String getAttachId(int idx)
  {
    asysParmVector row;
    row = m_attachments.get(idx);
    return row.get(0);
  }

  public String getAttachDescr(int idx)
  {
    asysParmVector row;
    row = m_attachments.get(idx);
    return row.get(1);
  }

  public int getFieldCount()
  {
    return m_allData.m_table.size();
  }

  /**
   * Walks the key enumeration, counting up to idx, so each call is linear in the field count.
   * getFieldValue walks the same way, so the same idx names the same field in both while the table
   * is unchanged. An index past the end returns "".
   */
  public String getFieldName(int idx)
  {
    int i = 0;
    for( Enumeration e=m_allData.m_table.keys();e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      if( i == idx )
        return name;
      i++;
    }
    return "";
  }

  public String getFieldValue(int idx)
  {
    int i = 0;
    for( Enumeration e=m_allData.m_table.keys();e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      if( i == idx )
        return m_allData.getValue(name);
      i++;
    }
    return "";
  }

  public String getField(String name)
  {
    String val = m_allData.getValue(name);
    return val;
  }
}
