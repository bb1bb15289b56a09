package com.melrelix.apis;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysHttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Connection to a server over http, using a new <b>asysHttpClient</b> for each request.
 */

public class asysConnectHttp extends asysConnectBase
{
	private String m_url = "";
	private String m_server = "";
	private int m_port;
	private String m_user = "";
	private String m_pswd = "";
	/**
	 * Stays empty until setAuthCode is called; xmit sends whatever it holds.
	 */
	private String m_authCode = "";
	private String m_client = "";

	public ByteArrayInputStream m_bFile;

	/**
    * Construct a new http connection.
    * @param url the url passed to the http client
    * @param server the target server for all commands
    * @param port the target port to use on all commands
    * @param user the target user for all commands
    * @param pswd the password for the target user
    * @param client the initial client for the connection
    * 
    * @see asysConnectBase
 	*/
	
	public asysConnectHttp (String url, String server, int port, String user, String pswd, String client)
	{
		m_url = url;
		m_server = server;
		m_port = port;
		m_user = user;
		m_pswd = pswd;
		m_client = client;
   }
	
	public void setNewPassword(String pswd)
	{
		m_pswd = pswd;
	}
	
	/**
	 * Shares m_pswd with setNewPassword, so xmit sends whichever value was set last.
	 */
	public void setPswdCode (String code)
	{
		m_pswd = code;
	}
	
	public String getUser ()
	{
		return m_user;
	}
	
	public void setAuthCode (String code)
	{
		m_authCode = code;
	}
	
	/**
	 * Copies the credentials and url of this connection to the given connection
	 * @param con the connection to update
	 */
	
	public void setCredentials (asysConnectHttp con)
	{
		// Server, port and client are not copied, so the target keeps its own address and agent
		// name.
		con.m_user = m_user;
		con.m_pswd = m_pswd;
		con.m_authCode = m_authCode;
		con.m_url = m_url;
	}
	
	public synchronized int xmit(asysApiBase a)
	{
		int ret = 0;
		
		// Construct a new http connection

		asysHttpClient con = new asysHttpClient(m_url);

		// Address the transaction and attach the credentials
		
		a.m_out.m_targetMach = m_server + ":" + Integer.toString (m_port);
		a.m_out.m_srcAgent = m_client;
		a.m_out.m_srcMach = "web";
		a.m_out.m_user = m_user;
		a.m_out.m_pswd = m_pswd;
		a.m_out.m_authCode = m_authCode;
		
		asysTransact tOut = con.Transact(a.m_out);
		
		if (tOut == null)
		{
			// There is a communications error - with the Http connection the transaction is missing and we only have the
			// actual getLastError error for the connection.
			
			setLastError ("asysConnectHttp::xmit --> " + con.m_lastError);
			ret = RCODE_COMMERROR;
		}
		else
		{
			// Type 1 is a single-file redirect and type 2 a list redirect; handleRedirects picks
			// the single or list command pair from that.
			if (tOut.m_type == 1 || tOut.m_type == 2)
			{
				// We have a redirect request - do any required file getting/putting/parsing
				ret = handleRedirects (tOut, con, a);
			}
			else if (tOut.m_parm != null && tOut.m_parm.m_subCmd == asysCmnd.DATA_ADDELEMENT && tOut.m_parm.getValue("FILEREQUIRED").equals ("1"))
			{
				// The server requires the file to be sent
				ret = handleExtPutFile (tOut, con, a);
			}
			else
			{
				// Keep a copy of any file returned with the response
				
				if (con.m_bFile != null)
				{
					// The response bytes are copied into this connection's own stream before the
					// client is closed below. m_bFile is replaced only on this plain-response
					// path, so after a redirect or a file-put it still holds the previous value.
					m_bFile = new ByteArrayInputStream(con.m_bFile.toByteArray());
						
				}
				else
					m_bFile = null;

				// Process the standard data packet
				ret = a.xmitResponse (tOut);
			}
		}
		
		// The same client serves the redirect, file-put and done round trips started above, so it
		// is closed only here, after the whole exchange, including any chained redirects, has
		// finished.
		con.Close();
		
		return ret;
	}

	/**
	 * Sends the client file the server asked for and always finishes through xmitResponse. Any
	 * failure is written into t as rcode 3: reason 100 when the server cannot be reached, reason
	 * 101 when the local file cannot be opened.
	 */
	private int handleExtPutFile (asysTransact t, asysHttpClient con, asysApiBase a) {
		int ret = 0;
	
		// The reply is addressed back to where t came from, so source and target are swapped.
		asysTransact tput = new asysTransact ();
		tput.m_targetMach = t.m_srcMach;
		tput.m_targetAgent = t.m_srcAgent;
		tput.m_srcAgent = t.m_targetAgent;
		tput.m_srcMach = t.m_targetMach;
		tput.m_flags = 2;
		tput.m_cmd = asysCmnd.DATA_ENGINECMD;
		tput.m_parm = t.m_parm;
		tput.m_data = t.m_data;
		
		try
		{
			// Data of another type fails this cast and is reported the same way as a file that
			// cannot be opened.
			asysParmFile pf = (asysParmFile)tput.m_data;
			File f = new File (pf.m_srcFile);
			FileInputStream fs = new FileInputStream (f);
			pf.setStream (fs);
			pf.m_size = f.length();
	
			tput.m_type = 3;
			tput.m_user = t.m_user;
			tput.m_pswd = t.m_pswd;
			tput.m_authCode = t.m_authCode;
			
			asysTransact res = con.Transact (tput, null, null);
			// On success only the parameters of t are replaced; its data stays as received.
			if (res != null && res.m_rCode == 0)
				t.m_parm = res.m_parm;
			else if (res != null)
			{
				t.m_rCode = res.m_rCode;
				t.m_errMsg = res.m_errMsg;
			}
			else
			{
				t.m_rCode = 3;
				t.m_reason1 = 100;
				t.m_errMsg = "Couldn't communicate with archive server (" + con.m_lastError + ")";
			}
		}
		catch (Exception e)
		{
			t.m_rCode = 3;
			t.m_reason1 = 101;
			t.m_errMsg = "Client file opened error (" + e.getMessage () + ")";
		}
		
		ret = a.xmitResponse (t);
		
		return ret;
	}
	
	private int handleRedirects (asysTransact t, asysHttpClient con, asysApiBase a)
	{
		int ret = 0;
		int redirCmd;
		int doneCmd = 0;
		int datType;
		boolean isList;
		boolean fOk;
		
		asysParmRedirect r = (asysParmRedirect)t.m_parm;
		asysParmBase data = t.m_data;
		asysParmHashtable finalResponse = new asysParmHashtable ();
		
		// Host as seen by the http client
		
		String ourHost = con.m_ourHost;
		
		// For a redirect type that is neither put nor get no transfer runs, and the done notice
		// below is still sent with sub-command 0 and no rcode.
		if (r.m_type == asysParmRedirect.REDIR_TYPE_PUT)
		{
			// This is a put\get request to and from the server
			
			if (t.m_type == 1)
			{
				redirCmd = asysCmnd.DATA_PUTFILE;
				datType = 3;
				doneCmd = asysCmnd.NATIVE_USR_PUTDONE;
				isList = false;
			}
			else
			{
				redirCmd = asysCmnd.DATA_PUTFILES;
				datType = 4;
				doneCmd = asysCmnd.NATIVE_USR_PUTSDONE;
				isList = true;
			}
				
			// Construct a transaction based on the destination machine
			
			asysTransact tput = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
			tput.m_cmd = redirCmd;
			tput.m_data = data;
			
			// The first put announces the transfer. Its reply supplies the file parameters, which
			// then get a stream and size and are sent again with data type 3 or 4.
			asysTransact res = con.Transact (tput);
			
			// Verify the transfer is ok
			
			if (res != null && res.m_rCode == 0)
			{
				// Use the input stream from the API if set, otherwise open the files
				
				StringBuffer err = new StringBuffer ();
				
				// A caller-supplied stream takes the place of opening files. Its size is what
				// available() reports, and if that throws, the size stays as the server returned
				// it.
				if (a.m_fileIn != null)
				{
					asysParmFile pf = (asysParmFile)res.m_data;
					try
					{
						pf.m_size = a.m_fileIn.available ();
					}
					catch (IOException e)
					{
						e.printStackTrace ();
					}
					fOk = true;
				}
				else
					fOk = openFiles (res.m_data, isList, err);
				
				if (!fOk)
				{
					// Error - let archive know
					
					finalResponse.setValue ("rcode", Integer.toString (3));
					finalResponse.setValue ("reason", "101");
					finalResponse.setValue ("errmsg", "Client file error ver (" + err.toString() + ")");
				}
				else
				{
					// Now send actual response packet
					
					asysTransact tput2 = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
					tput2.m_cmd = redirCmd;
					tput2.m_data = res.m_data;
					tput2.m_type = datType;
					
					res = con.Transact (tput2, a.m_fileIn, null);

					// If ok, set up response data for parmRedirect
					
					if (res != null && res.m_rCode == 0)
					{
						data = res.m_data;
						finalResponse.setValue ("rcode", "0");
					}
					else
						copyRedirectError (finalResponse, res, con.m_lastError);
				}
			} // if (res != null && res.m_rCode == 0)	
			else
				copyRedirectError (finalResponse, res, con.m_lastError);
		} // this is a put/get request
		else if (r.m_type == asysParmRedirect.REDIR_TYPE_GET)
		{
			// This is a read/write stream request
			
			if (t.m_type == 1)
			{
				redirCmd = asysCmnd.DATA_GETFILE;
				doneCmd = asysCmnd.NATIVE_USR_GETDONE;
				isList = false;
			}
			else
			{
				redirCmd = asysCmnd.DATA_GETFILES;
				doneCmd = asysCmnd.NATIVE_USR_GETSDONE;
				isList = true;
			}
				
			// Construct a transaction based on the destination machine
			
			asysTransact tput = makeTransact (r.m_mach, r.m_port, r.m_agent, ourHost);
			tput.m_cmd = redirCmd;
			tput.m_data = data;
			
			asysTransact res = con.Transact (tput, null, a.m_fileOut, a.m_listenerOut);
			
			// Verify the transfer is ok
			
			if (res != null && res.m_rCode == 0)
				finalResponse.setValue ("rcode", "0");
			else
			{
				copyRedirectError (finalResponse, res, con.m_lastError);
			}
		}
			
		// After processing, send a done notification using the same user name\password

		asysTransact done = makeTransact (m_server, m_port, t.m_srcAgent, ourHost);
		done.m_cmd = asysCmnd.DATA_ENGINECMD;
			
		finalResponse.m_id = r.m_srcEngine;
		finalResponse.m_subCmd = doneCmd;
		finalResponse.setValue ("transid", Integer.toString (r.m_transId));
		done.m_parm = finalResponse;
		// After a successful put this is the data returned by the second transfer; otherwise it is
		// still the data of the original redirect.
		done.m_data = data;
		done.m_user = t.m_user;
		done.m_pswd = t.m_pswd;
		done.m_authCode = t.m_authCode;
			
		asysTransact tOut = con.Transact(done);
				
		if (tOut == null) {
			// There is a communications error!
					
			setLastError ("asysConnectHttp::xmit --> " + con.m_lastError);
			ret = RCODE_COMMERROR;
		}
		else if (tOut.m_type == 1 || tOut.m_type == 2)
			// We have a redirect request!
			ret = handleRedirects (tOut, con, a);
		else
			// Process the standard data packet
			ret = a.xmitResponse (tOut);
			
		return ret;
	}
	
	/**
	 * If the redirect fails for some reason, transform the server, reason, error message into a hashtable to respond our done request with
	 * @param ht the hashtable for our done transaction
	 * @param t the transaction result
	 * @param commErr if the transaction was not received this error message is populated to be set as our error message
	 */
	private void copyRedirectError (asysParmHashtable ht, asysTransact t, String commErr)
	{
		if (t == null) 
		{
			// There is a communications error!
					
			ht.setValue ("rcode", Integer.toString (3));
			ht.setValue ("reason", "100");
			ht.setValue ("errmsg", "Couldn't communicate with archive server (" + commErr + ")");
		}
		else
		{
			// Some sort of archive error
			
 			ht.setValue ("rcode", Integer.toString (t.m_rCode));
			ht.setValue ("reason", Integer.toString (t.m_reason1));
			ht.setValue ("errmsg", t.m_errMsg);
		}
		
	}
	
	/**
	 * Opens the source file(s) and attaches the streams and sizes to the file parameters
	 * @param fileRef a single file parameter or a list of them
	 * @param list whether fileRef is a list
	 * @param err receives the error messages
	 * @return false if any file could not be opened
	 */
	private boolean openFiles (asysParmBase fileRef, boolean list, StringBuffer err)
	{
		boolean ret = true;
		
		// In a list every file is tried even after a failure. Error messages are appended with no
		// separator, and files opened earlier keep their streams.
		if (list)
		{
			asysParmList l = (asysParmList)fileRef;
			for (int i = 0; i < l.count(); i++)
			{
				asysParmFile pf = (asysParmFile)l.get(i);
				try
				{
					File f = new File (pf.m_srcFile);
					FileInputStream fs = new FileInputStream (f);
					pf.setStream (fs);
					pf.m_size = f.length();
				}
				catch (Exception e)
				{
					err.append (e.getMessage());
					ret = false;
				}
			}
		}
		else
		{
			try
			{
				asysParmFile pf = (asysParmFile)fileRef;
				File f = new File (pf.m_srcFile);
				FileInputStream fs = new FileInputStream (f);
				pf.setStream (fs);
				pf.m_size = f.length();
			}
			catch (Exception e)
			{
				err.append (e.getMessage());
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Creates a transaction addressed to the given server, port and agent
	 */
	public asysTransact makeTransact (String server, int port, String agent, String ourHost)
	{
		// The result carries no user, password or authorization code; callers that need them set
		// them afterwards.
		asysTransact ret = new asysTransact ();
		ret.m_targetMach = server + ":" + Integer.toString (port);
		ret.m_targetAgent = agent;
		ret.m_srcAgent = m_client;
		ret.m_srcMach = "web";
		ret.m_flags = 2;
		
		return ret;
	}

}
