package com.melrelix.apis.asys;

import com.melrelix.apis.asysApiBase;
import com.melrelix.apis.asysConnectBase;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysTransact;

/*
 * The "batch" element class.
 * This class is used to create elements in the repository from
 * "batch" element templates.
 *
 * An instance of this class can create 1 to N elements, depending on what
 * is in the asysParmBundle object created by the user.  A content attachment,
 * under the "document" property field, may be specified in a DIRECT: format.
 *
 */
public class asysUsrBatch extends asysApiBase
{
	private int m_op;
	private java.util.Vector m_retVal;
	
	public asysUsrBatch(asysConnectBase connect)
	{
		setConnect(connect);
	}

	/**
	 * Create new element(s) using a "batch" element template.
	 * Every file referenced under "document" must exist; its length is
	 * stored in the row's "fsize" field.
	 */
	public int createElements(String batchId, asysParmBundle batchParm)
	{
		java.io.File f;
		asysParmHashtable  curRow;
		for (int r = 0 ; r < batchParm.count() ; r++)
		{
			curRow = (asysParmHashtable)batchParm.get(r);
			String att = curRow.getValue("document"); 
			if (att != null && att.length() > 0)
			{
				String DIRECT = "DIRECT:";
				// The tag is matched anywhere in the value, but only its length is stripped from
				// the front. For "DIRECT:/a/b" the path becomes "/a/b".
				if (att.indexOf(DIRECT) >= 0)
				{
					att = att.substring(DIRECT.length());	 // strip off the "DIRECT:" tag
				}
				
				// check the file to be sure it exists and 
				// set the file attach file length
				//
				f = new java.io.File(att);
                // File.length() returns 0 for a missing file, so an existing but empty file is
                // also rejected. Rows earlier in the bundle keep the "fsize" already written to
                // them.
                long flen = f.length();
                if (flen > 0)
                {
                	curRow.setValue("fsize",Long.toString(flen));
                }
                else
                {
                	m_lastError = "File "+att+" referenced in batch does not exist";
                	// Returns 16 without sending anything, so no element in the batch is created.
                	return(16);
                }
			}
		}	
		// m_op tells xmitResponse how to read the reply, so it must be set before xmit.
		m_op = 1;
		asysTransact trn = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(trn,batchId,asysCmnd.NATIVE_USR_ADDELEMENTBATCH);
		
		trn.m_data = batchParm;
		return(xmit(trn));
	}

	/**
	 * Get content of the batch element/document.
	 */
	public int getContent(asysParmBundle parm)
	{
		m_op = 2;
		asysTransact trn  = newTransact(asysCmnd.DATA_ENGINECMD,"DATA");
		createParm(trn,"BATCHGET",asysCmnd.NATIVE_USR_GETCONTENTS);
		trn.m_data = parm;
		return(xmit(trn));
	}
	
	/**
	 * Return a Java Vector object containing IDs created during an asysUsrBatch.createElements 
	 * batch job.  
	 */
	public java.util.Vector getReturnValue()
	{
		// Holds null until a createElements call has succeeded.
		return(m_retVal);
	}
	
	/**
	 * Handle the transaction response
	 */ 
	public int xmitResponse(asysTransact msg)
	{
		if (msg.m_rCode != 0)
		{
			setLastError(msg.m_errMsg,msg.m_reason1,msg.m_reason2);	
		}
		else if (m_op == 1)
		{
			// On success the reply bundle's items become the created IDs. If the reply carries no
			// bundle, m_retVal keeps its earlier value, which may be null.
			asysParmBundle retVal = (asysParmBundle)msg.m_data;
			if (retVal != null)
				m_retVal = retVal.m_items;
		}
		else if (m_op == 2)
		{
		}
		return(msg.m_rCode);
	}

}
