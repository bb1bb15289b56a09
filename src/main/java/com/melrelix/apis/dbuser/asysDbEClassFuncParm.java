package com.melrelix.apis.dbuser;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

/** 
 * This class encapsulates information about a parameter defined for a particular
 * function. Objects of this class belong to an asysDbEClassFunc.
 */
public class asysDbEClassFuncParm extends asysApiBase
{
   /** Element Class Id of the function the parameter belongs to. */
   public String m_eClassId; 
   /** Function Name. */
   public String m_funcName;
   /** Parameter Name. */
   public String m_parm; 
   /** Parameter Description. */
   public String m_descr; 
   /** Maximum Length of the Parameter. */
   public int m_maxLength; 
   /** Parameter Type. */
   public int m_type; 

   /**
    * Never assigned here, so it stays 0 and the m_op == 1 branch in xmitResponse is not taken.
    */
   private int m_op;
   private asysWebMsg m_wMsg = null;

   /** 
    * Constructor. 
    * This method is called by asysDbEClassFunc object. An application should *not*
    * create objects of this class directly.
    * @param connect A connection object (asysConnect) for this object. 
    * @param wMsg This parameter should be null for a non-web application.
    */
   public asysDbEClassFuncParm(asysConnectBase connect, asysWebMsg wMsg)
   {
      m_eClassId = ""; 
      m_funcName = "";
      m_parm = ""; 
      m_descr = ""; 
      m_maxLength = 0; 
      m_type = 0; 

      setConnect(connect);
      m_wMsg = wMsg;
   }



   /** 
    * This function is called as a result of the transmit operation. The function additionally processes 
    * the reply depending on which function was called or which API interface is involved.
    * @param transact This parameter holds a transact for the reply.
    * @return 0 in case of success; 1 otherwise.
    */
   public int xmitResponse(asysTransact transact)
   {
      // Only records the error; a successful reply changes no field of this object.
      if (transact.m_rCode != 0)
         setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
      else if (m_op == 1)
         { }

      return transact.m_rCode;
   }


   // retrieves a message defined in the web application property bundle
   private String webMsg(String page, String msg)
   {
      if (m_wMsg != null)
         return m_wMsg.getMsg(page, msg);
      else
         return msg;
   }
}
