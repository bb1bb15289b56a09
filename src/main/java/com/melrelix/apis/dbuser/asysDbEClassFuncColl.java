package com.melrelix.apis.dbuser;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/** 
 * Objects of this class encapsulate information about functions defined for a given 
 * Element Class. The asysDbEClassFunc objects belong to this collection.
 */
public class asysDbEClassFuncColl extends asysApiBase
{
   /**
    * Only mode 2 (retrieveFunctions) fills m_funcs; mode 1 keeps nothing from the reply.
    */
   private int m_op;
   private asysWebMsg m_wMsg = null;
   private Vector m_funcs;


   /** 
    * Constructor. 
    * An application should *not* create objects of this class directly.
    * @param connect An asysConnect for this object. 
    * @param wMsg This parameter should be null for a non-web application.
    */
   public asysDbEClassFuncColl(asysConnectBase connect, asysWebMsg wMsg)
   {
      m_funcs = new Vector();

      setConnect(connect);
      m_wMsg = wMsg;
   }



   /** 
    * This function retrieves a collection of asysDbEClassFunc objects, i.e. the 
    * functions defined for the given element. 
    * @param elementId Element Id of the element the functions belong to.
    * @return 0 in case of success; 1 otherwise.
    */
   public int retrieveFunctions(String elementId)
   {
      m_op = 2;

      asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      // Command 3551 lists the functions of the element; the same element id is also sent as
      // "eid".
      asysParmHashtable parmHash = createParm(transact, elementId, asysCmnd.STRUCDB_USR_GETECLFUNCS);

      parmHash.setValue("eid", elementId);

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
      // A failed reply keeps the previously loaded functions.
      if (transact.m_rCode != 0)
         setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
      else if (m_op == 1)
         { }
      else if (m_op == 2)
      {
         asysParmResult res = (asysParmResult)transact.m_data;
         // The collection is rebuilt from scratch on every successful retrieval.
         m_funcs.clear();

         for (int i = 0; i < res.count(); i++)
         {
            asysParmVector row = res.get(i);

            asysDbEClassFunc ef = new asysDbEClassFunc(getConnect(), m_wMsg);
            // Reply columns 2 to 5 map to function name, instance and class authorization flags,
            // and element class id; m_funcName is what asysDbEClassFunc.retrieveParms later sends.
            ef.m_funcName = row.get(2);
            ef.m_instAuthRequired = row.get(3);
            ef.m_eClassAuthRequired = row.get(4);
            ef.m_eClassId = row.get(5);
            m_funcs.addElement(ef);
         }
      }

      return transact.m_rCode;
   }


   /** 
    * Returns number of elements in this collection. 
    * @return Number of elements.
    */
   public int getCollCount()
   {
      return m_funcs.size();
   }


   /** 
    *  Returns asysDbEClassFunc object at a given position in this collection.
    *  @param index Position of the object in the collection starting with 0.
    *  @return asysApiBase object at a given position of the collection; null if 
    *          the reference index goes beyond the size of the collection.
    */
   public asysApiBase getCollObject(int index)
   {
      // Negative or too large indexes return null.
      if (index >= 0 && index < m_funcs.size())
         return (asysApiBase)m_funcs.elementAt(index);
      else
         return null;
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
