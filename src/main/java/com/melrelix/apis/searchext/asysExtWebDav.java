/*
 * Sends WebDAV-style requests to an engine as engine commands and keeps the reply in m_data.
 * webdav passes a method, extra parameters and an optional body, and propFind asks for the
 * contents of one element. xmitResponse uses m_op and m_method to pick which part of the reply to
 * keep.
 */
package com.melrelix.apis.searchext;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

import java.util.Enumeration;
import java.util.Hashtable;

public class asysExtWebDav extends asysApiBase
{
  private int m_op;

  public String m_engineId = "";
  public String m_method = "OPTIONS";
  public asysParmBase m_data = null;

  public asysExtWebDav(asysConnectBase c)
  {
    setConnect(c);
  }

  public int webdav(String szEngineId, String szMethod, String szBody, Hashtable htParms)
  {
    m_op = 1;
    m_engineId = szEngineId;
    m_method = szMethod;
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, m_engineId, asysCmnd.EXT_WEBDAV);
    p.setValue("method", szMethod);
    if (htParms != null)
    {
      Enumeration e = htParms.keys();
      while (e.hasMoreElements())
      {
        String szKey   =  (String) e.nextElement();
        String szValue =  (String) htParms.get(szKey);
        // Parameter names are lower-cased before they are set, so "Depth" is sent as "depth".
        szKey = szKey.toLowerCase();
        p.setValue(szKey, szValue);
      }
    }
    // A body is attached only when it has non-blank text; otherwise the transaction carries no
    // data.
    if (szBody != null && szBody.trim().length() > 0)
    {
    asysParmNameValue pnv = new asysParmNameValue();
    pnv.m_value = szBody;
    t.m_data = pnv;
    }
    return xmit(t);
  }

  public int propFind(String szElementId)
  {
    m_op = 2;
    // The engine id is the part before the first "::", so "abc::x" targets abc; without a
    // separator, the previous m_engineId is reused.
    int pos = szElementId.indexOf("::");
    if (pos >= 0)
    {
      m_engineId = szElementId.substring(0,pos);
    }
    m_method = "PROPFIND";
    asysTransact t = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
    asysParmHashtable p = createParm(t, m_engineId, asysCmnd.DATA_GETELEMENTCONTENTS);
    p.setValue("eid", szElementId);
    p.setValue("islist", "0");
    return xmit(t);
  }

  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0)
      setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    else if (m_op == 1)
    {
      // For GET the reply parameters are kept instead of the reply data.
      if (m_method.equalsIgnoreCase("GET"))
        m_data = t.m_parm;
      else
        m_data = t.m_data;
    }
    else if (m_op == 2)
    {
      m_data = t.m_data;
    }
    return t.m_rCode;
  }

  public String getField(String fname)
  {
    if (fname.equals("GATEWAYID"))
      return m_engineId;
    else if (fname.equals("METHOD"))
      return m_method;

    return "";
  }

}
