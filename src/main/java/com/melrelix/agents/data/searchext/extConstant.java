package com.melrelix.agents.data.searchext;

import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransState;

/**
 * Error constants used by external resource search data RC.
 */
public class extConstant
{
	// Constructor
	private extConstant() {}

	/**
	 * This function will construct and set the following attributes afterward:<br>
	 * ts.m_resRcode = 3;<br>
	 * ts.m_state = 8;<br>
	 * @param szGatewayId The gateway id.
	 * @param rCode Return code.
	 * @param ts The trans state object to be built.
	 * @param err Error string.
	 */
	public static void setError(String szGatewayId, int rCode, asysTransState ts,
		StringBuffer err)
	{
		// The transaction's parameters are read as an asysParmHashtable; the cast fails for any
		// other parm type. The index id is only used in the column-name and default messages.
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;
		String indexId = p.getValue("indexid");
		// A missing index id becomes an empty string so the insert strings never contain "null".
		if (indexId == null)
			indexId = "";
		// The error buffer is read once here, so anything appended to it after this call is not
		// reflected in the inserts.
		String szErr = err.toString();
		// Each case sets a reason number, a default message text and the inserts it fills. %1
		// takes m_resIns1 and %2 takes m_resIns2. Cases that set no insert leave the earlier value
		// of that field on ts unchanged.
		switch(rCode)
		{
		// Insert 1 joins the index id and the error text with a colon, e.g. index "IDX1" and
		// column "Foo" give "IDX1:Foo".
		case EXT_INV_COLUMNNAME:		//1,
			ts.m_resReason = 6533;	//"Invalid column name [%1] for gateway=%2."
			ts.m_resDefMsg = "Invalid column name [%1] for gateway=%2.";
			ts.m_resIns1 = indexId + ":" + szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		// No inserts are set here because the message has no placeholders.
		case EXT_NO_SEARCHCRITERIA:		//2,
			ts.m_resReason = 6534;	//"At least one search criteria must be specified to search an index."
			ts.m_resDefMsg = "At least one search criteria must be specified to search an index.";
			break;
		case EXT_NO_VRA:		//3,
			ts.m_resReason = 6535;	//"No virtual root alias defined for gateway=%1."
			ts.m_resDefMsg = "No virtual root alias defined for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_NO_PHP:		//4,
			ts.m_resReason = 6536;	//"No protocol/hostname defined for gateway=%1."
			ts.m_resDefMsg = "No protocol/hostname defined for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_UNKNOWN_METHOD:		//5,
			ts.m_resReason = 6537;	//"Unknown protocol method [%1] for gateway=%2."
			ts.m_resDefMsg = "Unknown protocol method [%1] for gateway=%2.";
			// Here the error text comes first and the gateway second, the reverse of most cases;
			// the insert order must match the placeholders.
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_ELEM_NOTFOUND:		//6,
			ts.m_resReason = 6538;	//"No element [%1] found in previous search result for gateway=%2."
			ts.m_resDefMsg = "No element [%1] found in previous search result for gateway=%2.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_PROPFIND_ERROR:		//7,
			ts.m_resReason = 6539;	//"Error building folder contents result for gateway=%1, error:%2."
			ts.m_resDefMsg = "Error building folder contents result for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_NO_DATA_RECEIVED:		//8,
			ts.m_resReason = 6540;	//"Gateway [ %1 ] did not receive search information."
			ts.m_resDefMsg = "Gateway [ %1 ] did not receive search information.";
			ts.m_resIns1 = szGatewayId;
			break;
		// The reason numbers follow the order of the message list, not the numeric order of the
		// codes, so codes 22 to 25 sit here before code 9.
		case EXT_NO_RECORD_FOUND:		//22,
			ts.m_resReason = 6541;	//"No record found for gateway=%1."
			ts.m_resDefMsg = "No record found for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_SPOOL_ERROR:		//23,
			ts.m_resReason = 6542;	//"Spool search result to list manager failed for gateway=%1, error:%2."
			ts.m_resDefMsg = "Spool search result to list manager failed for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_GETELEMINFO_ERROR:		//24,
			ts.m_resReason = 6543;	//"Get element information failed [%1] for gateway=%2."
			ts.m_resDefMsg = "Get element information failed [%1] for gateway=%2.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_BUILDRESULT_ERROR:		//25
			ts.m_resReason = 6544;	//"Build search result failed for gateway=%1, error:%2."
			ts.m_resDefMsg = "Build search result failed for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_SOCK_ERROR:		//9,
				ts.m_resReason = 6545;	//"Unable to connect to external resource for gateway=%1, error:%2."
				ts.m_resDefMsg = "Unable to connect to external resource for gateway=%1, error:%2.";
				ts.m_resIns1 = szGatewayId;
				ts.m_resIns2 = szErr;
				break;
		case EXT_SET_SOCK_ERROR:		//10,
			ts.m_resReason = 6546;	//"Unable to set connection attributes to external resource for gateway=%1, error:%2."
			ts.m_resDefMsg = "Unable to set connection attributes to external resource for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		// The two assignments are written in reverse order, but each field is still filled to
		// match its placeholder.
		case EXT_INV_RESP_HEADER:		//11,
			ts.m_resReason = 6547;	//"Invalid response header received [%1] for gateway=%2."
			ts.m_resDefMsg = "Invalid response header received [%1] for gateway=%2.";
			ts.m_resIns2 = szGatewayId;
			ts.m_resIns1 = szErr;
			break;
		case EXT_INV_RESP_BODY:		//12,
			ts.m_resReason = 6548;	//"Invalid response body received [%1] for gateway=%2."
			ts.m_resDefMsg = "Invalid response body received [%1] for gateway=%2.";
			ts.m_resIns2 = szGatewayId;
			ts.m_resIns1 = szErr;
			break;
		case EXT_READ_RESP_BODY:		//13,
			ts.m_resReason = 6549;	//"Error reading response body for gateway=%1, error:%2."
			ts.m_resDefMsg = "Error reading response body for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_RESP_CONTENTLENGTH:		//14,
			ts.m_resReason = 6550;	//"Invalid response content length received for gateway=%1."
			ts.m_resDefMsg = "Invalid response content length received for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_NO_RESP_BODY:		//15,
			ts.m_resReason = 6551;	//"No response body received for gateway=%1."
			ts.m_resDefMsg = "No response body received for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_PARSE_RESP_BODY:		//16,
			ts.m_resReason = 6552;	//"Parse response body failed for gateway=%1, error:%2."
			ts.m_resDefMsg = "Parse response body failed for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_NO_DAV_SUPPORT:		//17,
			ts.m_resReason = 6553;	//"External resource does not support DAV protocol for gateway=%1."
			ts.m_resDefMsg = "External resource does not support DAV protocol for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_INV_HTTP_METHOD:		//18,
			ts.m_resReason = 6554;	//"Invalid HTTP method received for gateway=%1, method=%2."
			ts.m_resDefMsg = "Invalid HTTP method received for gateway=%1, method=%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_INV_REQ_BODY:		//19,
			ts.m_resReason = 6555;	//"Invalid request received for gateway=%1, error:%2."
			ts.m_resDefMsg = "Invalid request received for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_WRITEFILE_ERROR:		//20,
			ts.m_resReason = 6556;	//"Unable to write temporary file for gateway=%1, error:%2."
			ts.m_resDefMsg = "Unable to write temporary file for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_SEND_REQ_ERROR:		//26,
			ts.m_resReason = 6557;	//"Unable to send request to external resource for gateway=%1, error:%2."
			ts.m_resDefMsg = "Unable to send request to external resource for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_FILE_NOTFOUND:		//27,
			// Reason numbers jump from 6557 to 6561, so reason numbers cannot be derived from the
			// code value by adding an offset.
			ts.m_resReason = 6561;	//"Request file not found for gateway=%1, filename:%2."
			ts.m_resDefMsg = "Request file not found for gateway=%1, filename:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_NO_PROPERTY:		//33,
			ts.m_resReason = 6567;	//"No property specified for gateway=%1."
			ts.m_resDefMsg = "No property specified for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		// This shares its message text with EXT_INV_REQ_BODY but reports a different reason
		// number, 6568.
		case EXT_INV_REQ:	//34,
			ts.m_resReason = 6568;	//"Invalid request received for gateway=%1, error:%2."
			ts.m_resDefMsg = "Invalid request received for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		// Only insert 2 is set, so %1 (the element) shows whatever m_resIns1 already held on ts.
		case EXT_INSERT_CONTAINER_FAILED:	//36,
			ts.m_resReason = 6570;	// "Insert element into container failed for element=%1, error:%2."
			ts.m_resDefMsg = "Insert element into container failed for element=%1, error:%2.";
			ts.m_resIns2 = szErr;
			break;
		case EXT_NO_RESP_HEADER:	//37,
			ts.m_resReason = 6571;	//"No response header received for gateway=%1. If the web server is slow then you should increase the HTTPTIMEOUT attribute for gateway."
			ts.m_resDefMsg = "No response header received for gateway=%1. If the web server is slow then you should increase the HTTPTIMEOUT attribute for gateway.";
			ts.m_resIns1 = szGatewayId;
			break;
		// This reason number, 1562, lies outside the 65xx range used by every other case.
		case EXT_NO_DATACONN:	//28
			ts.m_resReason = 1562;	//"Cannot establish a data connection with EIM server for gateway=%1."
			ts.m_resDefMsg = "Cannot establish a data connection with EIM server for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_NO_ECLASSFOUND:	//29
			ts.m_resReason = 6563;	//"No external resource content class found for gateway=%1."
			ts.m_resDefMsg = "No external resource content class found for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_DOWNLOADFILE_FAIL:	//30
			ts.m_resReason = 6564;	//"Download xvarm file failed for gateway=%1, error:%2."
			ts.m_resDefMsg = "Download xvarm file failed for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_READFILE_FAIL:	//31
			ts.m_resReason = 6565;	//"Reading file content failed for gateway=%1, error:%2."
			ts.m_resDefMsg = "Reading file content failed for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_GETCONTENTS_FAIL:	//32
			ts.m_resReason = 6566;	//"Getting resource contents failed for gateway=%1, error:%2."
			ts.m_resDefMsg = "Getting resource contents failed for gateway=%1, error:%2.";
			ts.m_resIns1 = szGatewayId;
			ts.m_resIns2 = szErr;
			break;
		case EXT_NO_PROFILE:	//38
			ts.m_resReason = 6574;	//"Required workspace profile is null/blank for gateway=%1."
			ts.m_resDefMsg = "Required workspace profile is null/blank for gateway=%1.";
			ts.m_resIns1 = szGatewayId;
			break;
		case EXT_LOAD_CLASS_FAILED:	//39
			ts.m_resReason = 6575;	//"Error creating index search validation extension module %1 for gateway=%2."
			ts.m_resDefMsg = "Error creating index search validation extension module %1 for gateway=%2.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_VALIDATION_FAILED:	//40
			ts.m_resReason = 6576;	//"Validation failed (%1) for gateway=%2."
			ts.m_resDefMsg = "Validation failed (%1) for gateway=%2.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		// Only the gateway insert is set here; %1, the directory, is not filled by this method.
		case EXT_INV_WORKINGDIR:	//41
			ts.m_resReason = 6577;	//"Invalid working directory (%1) for gateway=%2."
			ts.m_resDefMsg = "Invalid working directory (%1) for gateway=%2.";
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_DELETEELEMENT_FAILED:	//42
			ts.m_resReason = 6578;	//"Delete element failed (%1) for gateway=%2."
			ts.m_resDefMsg = "Delete element failed (%1) for gateway=%2.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_CREATEDIR_FAILED:	//43
			ts.m_resReason = 6579;	//"Unable to create directory (%1) for gateway=%2."
			ts.m_resDefMsg = "Unable to create directory (%1) for gateway=%2.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_FILEOVERWRITE_FORBIDDEN:	//44
			ts.m_resReason = 6580;	//"File (%1) already exists for gateway=%2. OVERWRITE attribute is set to no overwritten."
			ts.m_resDefMsg = "File (%1) already exists for gateway=%2. OVERWRITE attribute is set to no overwritten.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		case EXT_NO_AUTHORITY:	//45
			ts.m_resReason = 6581;	//"Index (%1) has no write authority for gateway=%2. AUTHORITY attribute is set to read only."
			ts.m_resDefMsg = "Index (%1) has no write authority for gateway=%2. AUTHORITY attribute is set to read only.";
			ts.m_resIns1 = szErr;
			ts.m_resIns2 = szGatewayId;
			break;
		// Any code without its own case ends here, including EXT_OK, EXT_LOCATION_CHANGE and 35.
		// The error text is dropped and the index id is reported instead.
		default:
			ts.m_resReason = 6558;	// "Unknown error searching an index table [%1]. Gateway=%2."
			ts.m_resDefMsg = "Unknown error searching an index table [%1]. Gateway=%2.";
			ts.m_resIns1 = indexId;
			ts.m_resIns2 = szGatewayId;
			break;
		}
		// These two values are always set, whatever the code, so calling this method always marks
		// the transaction as failed and ready to respond.
		ts.m_resRcode = 3;
		ts.m_state = 8; // Send response
	}
	////////////////////////////////////////////////
	// Results from using the XVFS, an external resource as the repository
	////////////////////////////////////////////////
	/**
	 * For search_VFS use only to notify extVFSCommANSI and extVFSCommDAV1to4
	 */
	public static final int EXT_LOCATION_CHANGE = 21;
	
	/**
	 * Request executed successfully.
	 */
	public static final int EXT_OK = 0;
	/**
	 * Invalid column name.
	 */
	public static final int EXT_INV_COLUMNNAME = 1;
	/**
	 * No qualified search criteria specified when searching an index.
	 */
	public static final int EXT_NO_SEARCHCRITERIA = 2;
	/**
	 * No virtual root alias.
	 */
	public static final int EXT_NO_VRA = 3;
	/**
	 * No protocol/hostname.
	 */
	public static final int EXT_NO_PHP = 4;
	/**
	 * Unknown HTTP method.
	 */
	public static final int EXT_UNKNOWN_METHOD = 5;
	/**
	 * Element byte offset start not found in the previous search result
	 */
	public static final int EXT_ELEM_NOTFOUND = 6;
	/**
	 * DAV PROPFIND failed
	 */
	public static final int EXT_PROPFIND_ERROR = 7;
	/**
	 * No data received from Search external resource
	 */
	public static final int EXT_NO_DATA_RECEIVED = 8;
	/**
	 * Network error, unable to connect to external resource
	 */
	public static final int EXT_SOCK_ERROR = 9;
	/**
	 * Network error, unable to set connection attributes to external resource
	 */
	public static final int EXT_SET_SOCK_ERROR = 10;
	/**
	 * Network error, invalid response header received from external resource
	 */
	public static final int EXT_INV_RESP_HEADER = 11;
	/**
	 * Invalid response body received from external resource
	 */
	public static final int EXT_INV_RESP_BODY = 12;
	/**
	 * Read response body failed
	 */
	public static final int EXT_READ_RESP_BODY = 13;
	/**
	 * Invalid response content length value received
	 */
	public static final int EXT_RESP_CONTENTLENGTH = 14;
	/**
	 * No response body received from external resource
	 */
	public static final int EXT_NO_RESP_BODY = 15;
	/**
	 * Parsing WebDAV response body failed
	 */
	public static final int EXT_PARSE_RESP_BODY = 16;
	/**
	 * External resource does not support DAV protocol
	 */
	public static final int EXT_NO_DAV_SUPPORT = 17;
	/**
	 * External resource does not support the HTTP method (POST|GET)
	 */
	public static final int EXT_INV_HTTP_METHOD = 18;
	/**
	 * Invalid request body received
	 */
	public static final int EXT_INV_REQ_BODY = 19;
	/**
	 * Failed to write temporary request file
	 */
	public static final int EXT_WRITEFILE_ERROR = 20;
	/**
	 * No record found
	 */
	public static final int EXT_NO_RECORD_FOUND = 22;
	
	/**
	 * Failed to spooling search result data to the list manager
	 */
	public static final int EXT_SPOOL_ERROR = 23;
	
	/**
	 * Failed to get element information from previous search results
	 */
	public static final int EXT_GETELEMINFO_ERROR = 24;
	
	/**
	 * Failed to process all the elements in previous search results
	 */
	public static final int EXT_BUILDRESULT_ERROR = 25;
	
	/**
	 * Failed to send request to external resource
	 */
	public static final int EXT_SEND_REQ_ERROR = 26;

	/**
	 * File does not exists error
	 */
	public static final int EXT_FILE_NOTFOUND = 27;
	
	/**
	 * Cannot establish a data connection
	 */
	public static final int EXT_NO_DATACONN = 28;

	/**
	 * No external resource content class found
	 */
	public static final int EXT_NO_ECLASSFOUND = 29;

	/**
	 * Download xvarm file failed
	 */
	public static final int EXT_DOWNLOADFILE_FAIL = 30;
	
	/**
	 * Reading file content failed
	 */
	public static final int EXT_READFILE_FAIL = 31;

	/**
	 * Getting resource contents failed
	 */
	public static final int EXT_GETCONTENTS_FAIL = 32;
	
	/**
	 * No property specified
	 */
	public static final int EXT_NO_PROPERTY = 33;

	/**
	 * Invalid request received
	 */
	public static final int EXT_INV_REQ = 34;

	/**
	 * Insert element into container failed.
	 */
	public static final int EXT_INSERT_CONTAINER_FAILED = 36;

	/**
	 * No response header received
	 */
	public static final int EXT_NO_RESP_HEADER = 37;
	
	/**
	 * Required workspace profile is null
	 */
	public static final int EXT_NO_PROFILE = 38;
	
	/**
	 * create the index search validation extension module failed
	 */
	public static final int EXT_LOAD_CLASS_FAILED = 39;
	
	/**
	 * Validation failed
	 */
	public static final int EXT_VALIDATION_FAILED = 40;
	
	/**
	 * Invalid working directory
	 */
	public static final int EXT_INV_WORKINGDIR = 41;
	
	/**
	 * Delete element failed
	 */
	public static final int EXT_DELETEELEMENT_FAILED = 42;
	
	/**
	 * Create directory failed
	 */
	public static final int EXT_CREATEDIR_FAILED = 43;
	
	/**
	 * File already exists and cannot be overwritten
	 */
	public static final int EXT_FILEOVERWRITE_FORBIDDEN = 44;

	/**
	 * Write to this location is not allowed
	 */
	public static final int EXT_NO_AUTHORITY = 45;

}
