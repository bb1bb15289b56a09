package com.melrelix.apis.oper;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysTransact;

/**
 * The purpose of this class is to allow an application to retrieve
 * the operator passkeys from an Agent Server.
 * Implemented with the {@link asysApiBase} class. It uses the utility
 * classes,{@link asysParmList} and {@link asysParmNameValue}, to provide the 
 * transportation of the passkey list received from an Agent Server.
 */
public class asysOperPswds extends asysApiBase {

	//instance data
	private asysParmList m_pswds = null;//list of operator passkeys
	/**
	 * Operation selector read by xmitResponse: 1 means the reply carries the passkey list, 2 means
	 * an update or delete whose reply data is ignored.
	 */
	private int m_op;

	/**
	 * Constructor for the asysOperPswds class.
	 * 
	 * @param conn   The type of connection to use.
	 * @param saveOrg  Indicates whether or not to save the XML.
	 */
	/////////////////////////////////////////////////////////////////////////
	//constructor
	public asysOperPswds(asysConnectBase conn, boolean saveOrg) {
		setConnect(conn);
		m_saveOrg = saveOrg;
	}	
	
	/*=======================================================================
	* RETRIEVE
	*
	* Retrieves all operator passkeys.
	* Returns: 0 if successful, otherwise will return a non-zero value.
	*=======================================================================*/
	/**
	 * Retrieves the passkeys.
	 * @return 0 if successful, otherwise will return a non-zero value.
	 */
	/////////////////////////////////////////////////////////////////////////
	public int retrieve() {
		// Must be set before xmit so xmitResponse knows to store the returned list in m_pswds.
		m_op = 1;//set operation flag
		asysTransact t = newTransact(asysCmnd.CONTROL_GETPSWDS, "CONTROL");//create the transaction
		return xmit(t);	
	}
	
	/*=======================================================================
	* UPDATE
	*
	* Updates the specified operator passkey.
	* Returns: 0 if successful, otherwise will return a non-zero value.
	*=======================================================================*/
	/**
	 * Updates the specified passkey with the new value specified.
	 * @param 	passKey The name of the Agent Server parameter to update.
	 * @param 	pswd The new value for the specified parameter.
	 * @return 	0 if successful, otherwise will return a non-zero value.
	 */
	/////////////////////////////////////////////////////////////////////////
	public int update(String passKey, String pswd) {
		// Mode 2 keeps m_pswds as it was, so a later getPswdKey still reads the list from the last
		// retrieve.
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.CONTROL_ADDEXTPSWD, "CONTROL");//create the transaction
		asysParmNameValue p = new asysParmNameValue(passKey, pswd);
		t.m_parm = p; //set up the parm NV pair
		return xmit(t);	
	}
	
	/*=======================================================================
	* DELETE
	*
	* Deletes an operator passkey.
	* Returns: 0 if successful, otherwise will return a non-zero value.
	*=======================================================================*/
	/**
	 * Removes a passkey parameter from the Agent Server.
	 * @param 	passKey The name of the Agent Server parameter to delete.
	 * @return	0 if successful, otherwise will return a non-zero value.
	 */
	/////////////////////////////////////////////////////////////////////////
	public int delete(String passKey) {
		m_op = 2;
		asysTransact t = newTransact(asysCmnd.CONTROL_DELEXTPSWD, "CONTROL");//create the transaction
		// Delete sends the same name/value shape as update, with an empty value.
		asysParmNameValue p = new asysParmNameValue(passKey, "");
		t.m_parm = p; //set up the parm NV pair
		return xmit(t);	
	}
	
////////////////////////////////////////////////////////////////////////////
	  /**
	   * Handles the Agent Server response.
	   *  
	   * @param  t   A reference to the transaction object that wraps the request 
	   * and response.
	   * @return 0 if successful, otherwise returns the return code from the API.
	   */
	 /////////////////////////////////////////////////////////////////////////
	public int xmitResponse(asysTransact t) {
		// Runs as the response callback of xmit; its return value is the code that retrieve,
		// update and delete hand back.
		if (t.m_rCode != 0) {//if an error occured while sending the request
			setLastError(t.m_errMsg, t.m_reason1, t.m_reason2);
		}
		else {//request was successful
			if (m_op == 1) {
				// Only a successful retrieve replaces the list; a failed retrieve keeps the
				// previous list.
				m_pswds = (asysParmList)t.m_data;
			}
			if (m_saveOrg)//if the user wants to save the original response xml
				m_xmlData = t.m_orgData;
		}
		return t.m_rCode;
	}

	
	/*=======================================================================
	* getPswd Count
	*
	* Returns the number of passkeys.
	*=======================================================================*/
	  /**
	   * Returns the number of passkeys for the connected server. 
	   * @return the number of passkeys for the connected server. 
	   */
	 /////////////////////////////////////////////////////////////////////////
	public int getPswdCount(){
		// m_pswds stays null until a retrieve succeeds, so calling this first throws a
		// NullPointerException.
		return m_pswds.count();
	}
	
	/*=======================================================================
	* GetPswdKey
	*
	* Returns the key of the passkey specified by index.
	*=======================================================================*/
	  /**
	   * Returns the passkey of the index value specified. 
	   * @param	idx	The index of the passkey
	   * @return The key value for the index
	   */
	 /////////////////////////////////////////////////////////////////////////
	public String getPswdKey(int idx){
		// Same null rule as getPswdCount; idx is passed to the list without a range check. Only
		// the name is returned, never the value.
		asysParmNameValue nv = (asysParmNameValue)m_pswds.get(idx);
		return nv.m_name;
	}	
	
}
