package com.melrelix.apis.dbuser;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;
import com.melrelix.util.asysWebMsg;

import java.util.Vector;

/** 
 * Objects of this class describe functions defined for a given 
 * Element Class. The class is used internally by asysDbEClassFuncColl.
 */
public class asysDbEClassFunc extends asysApiBase
{
   /** Element Class Id. */
   public String m_eClassId; 
   /** Function Name. */
   public String m_funcName;
   /** Flag specifying if authorization is required for an element instance. */
   public String m_instAuthRequired; 
   /** Flag specifying if authorization is required for the element class. */
   public String m_eClassAuthRequired; 

   /**
    * Selects how xmitResponse treats the next reply: 1 for execute, 2 for retrieveParms; it is set
    * before each transmit.
    */
   private int m_op;
   private asysWebMsg m_wMsg = null;
   private Vector m_parms;


   /** 
    * Constructor. 
    * This method is called by asysDbEClassFuncColl. An application should *not*
    * create objects of this class directly.
    * @param connect An asysConnect for this object. 
    * @param wMsg This parameter should be null for a non-web application.
    */
   public asysDbEClassFunc(asysConnectBase connect, asysWebMsg wMsg)
   {
      m_eClassId = ""; 
      m_funcName = "";
      m_instAuthRequired = ""; 
      m_eClassAuthRequired = ""; 
      // Starts empty so getParmCollCount returns 0 and getParmCollObject returns null until
      // retrieveParms succeeds.
      m_parms = new Vector();

      setConnect(connect);
      m_wMsg = wMsg;
   }


   /** 
    * This function executes the element, to which the object belongs.
    * @param elementId Element Id of the element the function belongs to.
    * @param function Function Name.
    * @param parms Function Parameters.
    * @param vals Function Arguments.
    * @return 0 in case of success; 1 otherwise.
    */
   public int execute(String elementId, String function, Vector parms, Vector vals)
   {
      // Mode 1 makes xmitResponse keep nothing from the reply beyond the error state.
      m_op = 1;

      asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      // The parameter table is created on the transaction for the given element and command code
      // 3553; the element id is also set as "eid" below.
      asysParmHashtable parmHash = createParm(transact, elementId, asysCmnd.STRUCDB_USR_EXEFUNC);

      parmHash.setValue("eid", elementId);
      parmHash.setValue("func", function);

      asysParmList list = new asysParmList();
      // Names and values pair up by index, so vals must hold at least as many entries as parms or
      // elementAt throws; extra values are ignored.
      for (int i = 0; i < parms.size(); i++)
      {
         asysParmNameValue nameValue = new asysParmNameValue();
         nameValue.m_name = (String)parms.elementAt(i);
         nameValue.m_value = (String)vals.elementAt(i);
         list.add(nameValue);
      }
     
      // The name/value list travels as the transaction data, separate from the "eid"/"func"
      // parameters.
      transact.m_data = list;

      return xmit(transact);
   }


   /** 
    * Retrieves the parameters of the function defined for this object. 
    * @param elementId Element Id of the element function belongs to.
    * @return 0 in case of success; 1 otherwise.
    */
   public int retrieveParms(String elementId)
   {
      // Mode 2 makes xmitResponse rebuild m_parms from the reply rows.
      m_op = 2;

      asysTransact transact = newTransact(asysCmnd.DATA_ENGINECMD, "DATA");
      asysParmHashtable parmHash = createParm(transact, elementId, asysCmnd.STRUCDB_USR_GETECLFUNCPARMS);

      parmHash.setValue("eid", elementId);
      // Uses this object's m_funcName, so it must be filled, as asysDbEClassFuncColl does, before
      // the call.
      parmHash.setValue("func", m_funcName);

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
      // On failure the previous m_parms are left untouched.
      if (transact.m_rCode != 0)
         setLastError(transact.m_errMsg, transact.m_reason1, transact.m_reason2);
      else if (m_op == 1)
         { }
      else if (m_op == 2)
      {
         asysParmResult res = (asysParmResult)transact.m_data;
         // Clearing before the loop replaces the old list instead of adding to it on repeated
         // calls.
         m_parms.clear();

         for (int i = 0; i < res.count(); i++)
         {
            asysParmVector row = res.get(i);

            asysDbEClassFuncParm fp = new asysDbEClassFuncParm(getConnect(), m_wMsg);
            fp.m_eClassId = m_eClassId;
            fp.m_funcName = m_funcName;
            // Reply columns 2 to 5 carry name, description, maximum length and type; a non-numeric
            // length or type throws NumberFormatException out of this method.
            fp.m_parm = row.get(2);
            fp.m_descr = row.get(3);
            fp.m_maxLength = Integer.parseInt(row.get(4));
            fp.m_type = Integer.parseInt(row.get(5));
            m_parms.addElement(fp);
         }
      }

      return transact.m_rCode;
   }


   /** 
    * Returns number of parameters, defined for this object. 
    * @return Number of parameters.
    */
   public int getParmCollCount()
   {
      return m_parms.size();
   }



   /** 
    *  Returns object at a given position, where this object is a collection
    *  of asysDbEClassFuncParm objects, defined for this object. 
    *  @param index Position of the object in the collection starting with 0.
    *  @return asysApiBase object at a given position of the collection; null if 
    *          the reference index goes beyond the size of the collection.
    */
   public asysApiBase getParmCollObject(int index)
   {
      // Out-of-range indexes, including negative ones, yield null rather than an exception.
      if (index >= 0 && index < m_parms.size())
         return (asysApiBase)m_parms.elementAt(index);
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
