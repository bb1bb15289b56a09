package com.melrelix.apis.misc;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransact;

import java.util.Vector;

/**
 * This class is used to exchange an arbitrary data with server.
 */
public class asysInvoke extends asysApiBase
{
   /** This property holds a result of the Invoke call. */
   public asysParmResult m_result;

   /**
    * 1 discards the reply data; 2 keeps it in m_result.
    */
   private int m_op;


   /**
    * Constructor. 
    * An application should *not* create objects of this class directly.
    */
   public asysInvoke(asysConnectBase connect)
   {
      m_result = null;

      setConnect(connect);
   }


   /** 
    * This function invokes *custom* server dispatch based on a user-defined action, provided 
    * as a parameter. The call relies on the connection to which an application object (of type 
    * asysInvoke) was constructed.
    * @param cmd Command code to invoke.
    * @param target Server target name.
    * @param parms Names of the parameters involved in the operation.
    * @param vals Associated values of parameters involved in the operation.
    * @return 0 in case of success; 1 otherwise.
    */
   public int invoke(int cmd, String target, Vector parms, Vector vals)
   {                                                        
      m_op = 1;
      asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      // The caller's command code and target go into the parameter table of a transaction with
      // code 200 and "DATA".
      asysParmHashtable parmHash = createParm(transact, target, cmd);

      // Pairs by index; vals needs at least as many entries as parms, and a repeated name lets the
      // later value win when the table keeps one value per key.
      for (int i = 0; i < parms.size(); i++)
      {
         parmHash.setValue((String)parms.elementAt(i), (String)vals.elementAt(i));
      }

      return xmit(transact);
   }


   /** 
    * This function invokes *custom* server dispatch based on a user-defined action, provided 
    * as a parameter. The call relies on the connection to which an application object (of type 
    * asysInvoke) was constructed.
    * @param cmd Command code to invoke.
    * @param target Server target name.
    * @param parms Names of the parameters involved in the operation.
    * @param vals Associated values of parameters involved in the operation.
    * @param dparms Names of the data parameters attached to the call.
    * @param dvals Values of the data parameters.
    * @return 0 in case of success; 1 otherwise.
    */
   public int invoke(int cmd, String target, Vector parms, Vector vals, Vector dparms, Vector dvals)
   {
      m_op = 1;
      asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable parmHash = createParm(transact, target, cmd);

      for (int i = 0; i < parms.size(); i++)
      {
         parmHash.setValue((String)parms.elementAt(i), (String)vals.elementAt(i));
      }

      // Data parameters go in a separate list carried as transaction data, not in the parameter
      // table.
      asysParmList list = new asysParmList();
      for (int i = 0; i < dparms.size(); i++)
      {
         asysParmNameValue nameValue = new asysParmNameValue();
         nameValue.m_name = (String)dparms.elementAt(i);
         nameValue.m_value = (String)dvals.elementAt(i);
         list.add(nameValue);
      }
     
      transact.m_data = list;

      return xmit(transact);
   }


   /** 
    * This function invokes *custom* server dispatch based on a user-defined action, provided 
    * as a parameter, and keeps the returned result in m_result. The call relies on the 
    * connection to which an application object (of type asysInvoke) was constructed.
    * @param cmd Command code to invoke.
    * @param target Server target name.
    * @param parms Names of the parameters involved in the operation.
    * @param vals Associated values of parameters involved in the operation.
    * @return 0 in case of success; 1 otherwise.
    */
   public int invokeResult(int cmd, String target, Vector parms, Vector vals)
   {
      // Mode 2 keeps the reply data in m_result.
      m_op = 2;
      asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable parmHash = createParm(transact, target, cmd);

      for (int i = 0; i < parms.size(); i++)
      {
         parmHash.setValue((String)parms.elementAt(i), (String)vals.elementAt(i));
      }

      return xmit(transact);
   }


   /** 
    * This function is called as a result of the transmit operation. The function additionally processes 
    * the reply depending on which function was called or which API interface is involved.
    * @param transact This parameter holds a transact for the reply.
    * @return 0 in case of success; 1 otherwise.
    */
   public int xmitResponse(asysTransact transact)
   {                    
      // On failure m_result keeps the value from an earlier call.
      if (transact.m_rCode != 0)
         setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
      else if (m_op == 1)
         { }
      else if (m_op == 2)
      {
         m_result = (asysParmResult)transact.m_data;
      }
      
      return transact.m_rCode;
   }
}
