package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/**
 * asysOperLicenses defines a set of methods for retrieving licensing and version
 * information from the Connect Platform node.  
 * When m_saveOrg is set, the raw data returned from the server is stored in m_xmlData. 
 */

public class asysOperLicenses extends asysApiBase
{
  /**
   * Operation tags read by xmitResponse; only RETRIEVE, LICSTATUS and VERSION are ever set.
   */
  final int RETRIEVE = 0;
  final int LICSTATUS = 1;
  final int ADD = 2;
  final int DELETE = 3;
  final int UPDATE = 4;
  final int VERSION = 5;
  public asysParmList m_LicInfo;
  public asysParmNameValue m_LicStatus;
  public String              m_EngineLibrary;
  public String              m_EngineVersion;
  private int m_op = 0;

  /**
   * Construct asysOperLicenses for the given connection.
   * @param c connection to use.
   * @param saveOrg whether to keep the raw response data.
   */
    public asysOperLicenses(asysConnectBase c, boolean saveOrg)
    {
      super();
      setConnect(c);
      m_saveOrg = saveOrg;
    }

   /**
    * Retrieve license information.
    *
    * @return int error code.
    */
  	public int retrieve()
  	{
  	  m_op = RETRIEVE;
	  asysTransact t = newTransact(20, "CONTROL");
	  return xmit(t);
  	}

   /**
    * Retrieve license status.
    *
    * @return int error code.
    */
  	public int retrieveLicenseStatus()
  	{
  	  m_op = LICSTATUS;
	  asysTransact t = newTransact(21, "CONTROL");
	  return xmit(t);
  	}

	/**
	  * Retrieve version information.
	  *
	  * @return int error code.
	  */
	 public int retrieveVersion()
	 {
	   m_op = VERSION;
	   asysTransact t = newTransact(29, "CONTROL");
	   return xmit(t);
	 }

  /**
   * Process transaction response data.
   * 
   * @param t response transaction
   * @return int error code. 
   */
  @Override
  public int xmitResponse(asysTransact t)
  {
    if (t.m_rCode != 0) 
    {
      this.setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
    }
    // These casts run whatever the return code, so a failed VERSION reply whose data is not a list
    // would throw.
    if (m_op == RETRIEVE) {
      m_LicInfo = (asysParmList) t.m_data;
    } else if (m_op == LICSTATUS) {
      m_LicStatus = (asysParmNameValue) t.m_data;
    } else if (m_op == VERSION) {
      asysParmList l = (asysParmList) t.m_data;
      // Pulls out the JAR and VERSION entries, matched case-insensitively; when one appears twice,
      // the last one wins.
      for (int i = 0; i < l.count(); i++) {
        asysParmNameValue nv = (asysParmNameValue) l.get(i);
        if (nv.m_name.equalsIgnoreCase("JAR")) {
          m_EngineLibrary  = nv.m_value;
        } else if (nv.m_name.equalsIgnoreCase("VERSION")){
          m_EngineVersion = nv.m_value;
        }
      }
    }
    if (m_saveOrg) m_xmlData = t.m_orgData;
    return t.m_rCode;
  }


}
