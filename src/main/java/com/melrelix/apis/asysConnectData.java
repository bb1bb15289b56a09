/*
 * Sends request transactions to a home server and then carries out whatever follow-up the reply
 * asks for. A failed exchange is retried once, then moved to the next entry of m_servers that is
 * not marked bad. Replies of type 1 or 2 are redirects: files are put to, fetched from or copied
 * by archive servers, and the outcome is reported back to the home server, which may redirect
 * again. Other replies trigger a file hand-off back to the requesting machine, or a retention
 * update spread over several archive servers. Archive connections come from a pool that a
 * background thread closes when idle; an optional watchdog thread closes everything when a call
 * runs longer than m_timeOut seconds.
 */
package com.melrelix.apis;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmBase;
import com.melrelix.base.asysParmBundle;
import com.melrelix.base.asysParmFile;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmRedirect;
import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class asysConnectData extends asysConnectSimple
{
	/**
	 * xmit copies these three credentials into every outgoing request, retries and failover
	 * attempts included.
	 */
	private String  	m_user = "";
	private String  	m_pswd = "";
	private String  	m_authCode = "";
	/**
	 * Pool of connections to archive servers, owned by this object; close() shuts all of them.
	 */
	private exSockets	m_exSocks = new exSockets();
	/**
	 * Timeout in seconds; 0 starts no watchdog in xmit. It is also handed to each asysSockClient
	 * this class creates with a timeout argument.
	 */
	private int     	m_timeOut = 0;
    private String		m_hostname = "";

	public asysConnectData(String server, int port, String client, String user, String pswd)
	{
		super(server, port, client);
		m_user = user;
		m_pswd = pswd;
	}
	
	/**
	 * Overwrites the same field as setPswdCode, so the next request sends whichever value was set
	 * last.
	 */
	public void setNewPassword(String pswd)
	{
		m_pswd = pswd;
	}
	
	public void setPswdCode(String code)
	{
		m_pswd = code;
	}
	
	public String getUser()
	{
		return m_user;
	}

    public void setAuthCode(String code)
	{
		m_authCode = code;
	}
 
    public String getAuthCode()
	{
		return m_authCode;
	}
 
    /**
     * Copies from this object into con, not the other way round.
     */
    public void setCredentials(asysConnectData con)
	{
		con.m_user = m_user;
		con.m_pswd = m_pswd;
		con.m_authCode = m_authCode;
	}
	
	/**
	 * Synchronized, so concurrent callers on one connection run their exchanges and follow-ups one
	 * at a time. Returns RCODE_COMMERROR when no server answers, or else the code produced by the
	 * handler chosen for the reply.
	 */
	public synchronized int xmit(asysApiBase apiBase)
	{
	    // Each call, recursive retries included, starts its own watchdog before connecting, so the
	    // timeout covers the connect, the exchange and the follow-up handling.
	    transTimeout tt = null;
	    if (m_timeOut > 0)
	        tt = new transTimeout();
	    
		// The home socket is created lazily and set to null after any failure, so the next attempt
		// reconnects, possibly to a different m_server.
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port, m_timeOut);
		
		// The handler for type 6 replies reads ARCHIVE and RETENTION from this request's
		// parameters.
		asysTransact oriTran = apiBase.m_out;
		asysSockClient m_sock = (asysSockClient)m_transmit;
		if(m_debug == true)
			m_sock.setDebug(m_debug);
	    m_sock.setHostName(m_setOurHostname);
	    
		// Counts attempts against the current server and is reset to 0 after a success, a failover
		// or a final failure.
		m_tryCount++;
		// Routing and credentials are stamped again on every attempt, because failover may have
		// changed m_server.
		apiBase.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
		apiBase.m_out.m_srcAgent = m_client;
		apiBase.m_out.m_srcMach = m_sock.m_ourHost;
		apiBase.m_out.m_user = m_user;
		apiBase.m_out.m_pswd = m_pswd;
		apiBase.m_out.m_authCode = m_authCode;
		
		asysTransact tOut = m_sock.Transact(apiBase.m_out);

		if (tOut == null)
		{
		    // Stops the watchdog; if it had already fired it has closed the socket, and the call
		    // reports a timeout instead of retrying.
		    if (tt != null)
		        tt.done();
		    if (tt != null && tt.m_timedOut == true)
		    {
	            setLastError("asysConnectData::xmit --> timed out");
	            m_sock.Close();
	            m_transmit = null;
	            return RCODE_COMMERROR;
		    }
		    
			setLastError("asysConnectData::xmit 1 --> " + m_sock.m_lastError);
			m_sock.Close();	
			m_transmit = null;
			// Example: first failure gives m_tryCount 1 and one immediate retry on the same
			// server; second failure gives 2 and falls through to failover.
			if (m_tryCount < 2)
				return xmit(apiBase);
			// Failover: mark this "server:port" bad and recurse to the first listed server not yet
			// marked. Example: servers {a,b}, a fails twice, so b is tried with a fresh count; if
			// b also fails twice, both are marked and the loop finds none.
			if (m_servers != null)
			{
				synchronized (m_badServers)
				{
					m_badServers.put(m_server + ":" + m_port, "");
				}
				for (int i = 0; i < m_servers.length; i++)
				{
					if (!m_badServers.containsKey(m_servers[i].trim() + ":" + m_port))
					{
						m_server = m_servers[i].trim();
						m_tryCount = 0;
						setLastError("retry connect to " + m_server + ":" + m_port);
						return xmit(apiBase);
					}
				}
				// Every server failed: reset to the first one and forget the bad marks, so the
				// next call starts over from the whole list.
				m_server = m_servers[0].trim();
				m_badServers.clear();
			}
			m_tryCount = 0;
			return RCODE_COMMERROR;
		}
		else
		{
			// A successful exchange clears any bad mark this server had.
			if (m_servers != null)
			{
				synchronized (m_badServers)
				{
					if (m_badServers.containsKey(m_server + ":" + m_port))
					{
						m_badServers.remove(m_server + ":" + m_port);
					}					
				}
			}
		}
		m_tryCount = 0;
		
		int ret = 0;
		// Dispatch on the reply: types 1 and 2 are redirects; an ADDELEMENT sub-command whose
		// FILEREQUIRED value is "1" needs the client file sent; type 6 is a retention update;
		// anything else goes to the api as is.
		if (tOut.m_type == 1 || tOut.m_type == 2)
			ret = handleRedirects(tOut, m_sock, apiBase);
		else if (tOut.m_parm != null && tOut.m_parm.m_subCmd == asysCmnd.DATA_ADDELEMENT &&
				tOut.m_parm.getValue("FILEREQUIRED").equals("1"))
		{
			ret = handleExtPutFile(tOut, m_sock, apiBase);
		}
		else if (tOut.m_type == 6)
		{
			// For a type 6 reply the original request must have carried an asysParmHashtable.
			asysParmHashtable ph = (asysParmHashtable)oriTran.m_parm;
			String archiveId = ph.getValue("ARCHIVE");
			String retention = ph.getValue("RETENTION");
			ret = handleUpdRetention(tOut, archiveId, retention, apiBase);			
		}
		else
			ret = apiBase.xmitResponse(tOut);

		// Stopped only after the handler returns, so long transfers inside the handlers are also
		// bounded by the timeout.
		if (tt != null)
		    tt.done();
		
		return ret;
	}
	
	/**
	 * Sockets built before this call were given the old value when they were constructed.
	 */
	public void setTimeout(int timeOut)
	{  	m_timeOut = timeOut;
	}
	
	/**
	 * Closes the home connection through the base class, then every pooled archive connection.
	 */
	public void close()
	{
		super.close();
		m_exSocks.closeAll();		
	}

	/**
	 * Builds the header of a transaction aimed at an archive agent, e.g. server "arch1" and port
	 * 3000 give target machine "arch1:3000". The caller fills in command, data and ids.
	 */
	public asysTransact makeTransact(String server, int port, String agent, String ourHost)
	{
		asysTransact ret = new asysTransact();
		
		ret.m_targetMach = server + ":" + Integer.toString(port);
		ret.m_targetAgent = agent;
		ret.m_srcAgent = m_client;
		ret.m_srcMach = ourHost;
		ret.m_flags = 2;
		
		return ret;
	}
	
	/**
	 * Carries out a redirect reply: picks a connection to the archive server named by the redirect
	 * and runs the put, get or copy there. It collects the outcome as rcode, reason and errmsg in
	 * finalResponse, then sends a DATA_ENGINECMD "done" message to the home server. Recurses when
	 * the server answers that message with another redirect.
	 */
	private int handleRedirects(asysTransact trans, asysSockClient homeSock, asysApiBase apiBase)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;
		int doneCmd = 0;
		int ret = 0;
		asysTransact lastRes = null;
		boolean successFlg = true;
		asysParmBase data = null;
		asysParmHashtable finalResponse = new asysParmHashtable();
	   	String ourHost = homeSock.m_ourHost;
	   	String srcEngine = "";
	   	int transId = 0;
	   	
		// BATCHGET carries parallel bundles: entry i of m_parm is the redirect for file i of
		// m_data.
		if (trans.m_descr != null && trans.m_descr.equals("BATCHGET") == true)
		{
			asysParmBundle rpb = (asysParmBundle)trans.m_parm;
			asysParmBundle fpb = (asysParmBundle)trans.m_data;
			
			// group the requested files by archive agent
			Hashtable archives = new Hashtable();
			Hashtable files = new Hashtable();
			
			for (int i = 0; i < rpb.count(); i++)
			{
				asysParmRedirect redir = (asysParmRedirect)rpb.get(i);

				if (files.containsKey(redir.m_agent) == false)
				{
					asysParmList fpl = new asysParmList();
					fpl.add((asysParmFile)fpb.get(i));
					files.put(redir.m_agent, fpl);
					archives.put(redir.m_agent, redir);
				}
				else
				{
					asysParmList fpl = (asysParmList)files.get(redir.m_agent);
					fpl.add((asysParmFile)fpb.get(i));
				}
			}
	   	
			// Hashtable key order is unspecified, so archives are visited in no fixed order, and a
			// failure stops the remaining groups.
			Enumeration em = files.keys();
			while (em.hasMoreElements())
			{
				String archiveId = (String) em.nextElement();
				// Returns the previous group's pooled connection before choosing the next one;
				// home-socket wrappers are never handed back to the pool.
				if (useHomeSock == false && exSock != null)
					m_exSocks.done(exSock);
				exSock = null;
				useHomeSock = false;
				asysParmRedirect redir = (asysParmRedirect)archives.get(archiveId);
				data = (asysParmList)files.get(archiveId);

				// Captured before any archive-info override, so a connection error names the
				// redirect's own target.
				String conInfo = redir.m_mach + ":" + Integer.toString(redir.m_port);
				srcEngine = redir.m_srcEngine; 
				transId = redir.m_transId;
				// archive info "host:port" overrides the redirect target
				if (trans.m_archiveInfo != null && trans.m_archiveInfo.equals("") == false)
				{
					int pos = trans.m_archiveInfo.indexOf(":");
					if (pos < 0)
					{
						copyRedirectError(finalResponse, null, "Invalid archive info.(\"" + trans.m_archiveInfo + "\")");
					}
					else
					{
						String t_mach = trans.m_archiveInfo.substring(0, pos);
						String t_port = trans.m_archiveInfo.substring(pos+1, trans.m_archiveInfo.length());
						
						redir.m_mach = t_mach;
						redir.m_port = Integer.parseInt(t_port);

						// A target equal to the home server's host (ignoring case) and port reuses
						// the already-open home socket, wrapped in an exSocket that is not in the
						// pool.
						if (homeSock.m_server.equalsIgnoreCase(redir.m_mach) && homeSock.m_port == redir.m_port)
						{
							exSock = new exSocket();
							exSock.m_sock = homeSock;
							exSock.m_server = homeSock.m_server;
							exSock.m_port = homeSock.m_port;
							useHomeSock = true;
						}
						else
						{
							// reuse the home socket when the target is one of our own servers
							if (m_servers != null)
							{
								for (int i=0; i<m_servers.length; i++)
								{
									if (m_servers[i].equalsIgnoreCase(redir.m_mach) && m_port == redir.m_port )
									{
										exSock = new exSocket();
										exSock.m_sock = homeSock;
										exSock.m_server = homeSock.m_server;
										exSock.m_port = homeSock.m_port;
										useHomeSock = true;
										break;
									}
								}
							}
							if(exSock == null)
							{
								exSock = m_exSocks.getConnect(redir.m_mach, redir.m_port);
							}
						}

					}
				}
				else
				{
					if (homeSock.m_server.equalsIgnoreCase(redir.m_mach) && homeSock.m_port == redir.m_port)
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
					}
					else
					{
						// reuse the home socket when the target is one of our own servers
						if (m_servers != null)
						{
							for (int i=0; i<m_servers.length; i++)
							{
								if (m_servers[i].equalsIgnoreCase(redir.m_mach) && m_port == redir.m_port )
								{
									exSock = new exSocket();
									exSock.m_sock = homeSock;
									exSock.m_server = homeSock.m_server;
									exSock.m_port = homeSock.m_port;
									useHomeSock = true;
									break;
								}
							}
						}
						if(exSock == null)
						{
							exSock = m_exSocks.getConnect(redir.m_mach, redir.m_port);
						}
					}
				}
				int redirCmd= asysCmnd.DATA_GETFILES;
				doneCmd = asysCmnd.NATIVE_USR_GETSDONE;
				boolean isList = true;
				asysTransact tput = makeTransact(redir.m_mach, redir.m_port, redir.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				tput.transactionId = trans.transactionId;

				// exSock is null only after archive info without a colon; the group is not sent
				// and the batch stops here.
				if (exSock == null)
				{
					copyRedirectError(finalResponse, null, conInfo);
					successFlg = false;
					break;
				}
				// Every group writes into the same apiBase.m_fileOut, one after another.
				lastRes = exSock.xmit(tput, null, apiBase.m_fileOut, apiBase.m_listenerOut);
			  	if (lastRes == null || lastRes.m_rCode != 0)
				{
					copyRedirectError(finalResponse, lastRes, exSock.m_lastError);
					successFlg = false;
					break;
				}
			}
			// "rcode" 0 is set only when every group was sent without error.
			if (successFlg)
			{
				finalResponse.setValue("rcode", "0");
			}
		}
		else
		{
			// Single redirect: m_parm is the redirect and m_data is what gets forwarded to the
			// archive agent.
			asysParmRedirect redir = (asysParmRedirect)trans.m_parm;
			data = trans.m_data;
			
			String conInfo = redir.m_mach + ":" + Integer.toString(redir.m_port);
			srcEngine = redir.m_srcEngine;
			transId = redir.m_transId;
			// archive info "host:port" overrides the redirect target
			if (trans.m_archiveInfo != null && trans.m_archiveInfo.equals("") == false)
			{
				int pos = trans.m_archiveInfo.indexOf(":");
				if (pos < 0)
				{
					copyRedirectError(finalResponse, null, "Invalid archive info.(\"" + trans.m_archiveInfo + "\")");
				}
				else
				{
					String t_mach = trans.m_archiveInfo.substring(0, pos);
					String t_port = trans.m_archiveInfo.substring(pos+1, trans.m_archiveInfo.length());
						
					redir.m_mach = t_mach;
					redir.m_port = Integer.parseInt(t_port);

					exSock = m_exSocks.getConnect(redir.m_mach, redir.m_port);
				}
			}
			else
			{
				if (homeSock.m_server.equalsIgnoreCase(redir.m_mach) && homeSock.m_port == redir.m_port)
				{
					exSock = new exSocket();
					exSock.m_sock = homeSock;
					exSock.m_server = homeSock.m_server;
					exSock.m_port = homeSock.m_port;
					useHomeSock = true;
				}
				else
				{
					// reuse the home socket when the target is one of our own servers
					if (m_servers != null)
					{
						for (int i=0; i<m_servers.length; i++)
						{
							if (m_servers[i].equalsIgnoreCase(redir.m_mach) && m_port == redir.m_port )
							{
								exSock = new exSocket();
								exSock.m_sock = homeSock;
								exSock.m_server = homeSock.m_server;
								exSock.m_port = homeSock.m_port;
								useHomeSock = true;
								break;
							}
						}
					}
					if(exSock == null)
					{
						exSock = m_exSocks.getConnect(redir.m_mach, redir.m_port);
					}
				}
			}
			
			// A put takes two exchanges: the first sends the file descriptions, and the second
			// streams the contents using the descriptions the archive sent back.
			if (redir.m_type == asysParmRedirect.REDIR_TYPE_PUT)
			{
				// upload: announce the files, then send their contents
				int redirCmd;
				int datType;
				boolean isList;
				
				// Type 1 means one asysParmFile and is sent with data type 3; any other type means
				// a list and is sent with data type 4.
				if (trans.m_type == 1)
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
				asysTransact tput = makeTransact(redir.m_mach, redir.m_port, redir.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				tput.transactionId = trans.transactionId;
				
				asysTransact res = null;				
				int res_flag = -1;
				// If exSock is null, res stays null, nothing is sent, and finalResponse keeps the
				// invalid-archive-info error.
				if (exSock != null)
				{
					res = exSock.xmit(tput, null, null);
					if (res == null || res.m_rCode != 0)
						copyRedirectError(finalResponse, res, exSock.m_lastError);
					else
						res_flag = 0;
				}
	
				if (res != null && res_flag == 0)
				{
					StringBuffer err = new StringBuffer();
					
					boolean fOk = true;
					// A caller-supplied stream takes the place of local files; its size comes from
					// the file channel or from available(), and is overwritten only when positive.
					// Other stream kinds are given size 0.
					if (apiBase.m_fileIn != null)
					{
						asysParmFile pf = (asysParmFile)res.m_data;
					   	try
					   	{
					   		if (apiBase.m_fileIn instanceof FileInputStream)
					   		{
					   			FileInputStream fis = (FileInputStream)apiBase.m_fileIn;
					   			if (fis.getChannel().size() > 0)
					   				pf.m_size = fis.getChannel().size();
					   		}
					   		else if (apiBase.m_fileIn instanceof ByteArrayInputStream)
					   		{
					   			if (apiBase.m_fileIn.available() > 0)
					   				pf.m_size = apiBase.m_fileIn.available();
					   		}
					   		else
					   			pf.m_size = 0;
					   	}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						// An IOException while sizing is only printed, and the upload still goes
						// ahead.
						fOk = true;
					}
					else
						fOk = openFiles(res.m_data, isList, err);
					if (fOk == false)
					{
						finalResponse.setValue("rcode", Integer.toString(3));
						finalResponse.setValue("reason", "101");
						finalResponse.setValue("errmsg", "Client file opened error (" + err.toString() + ")");
					}
					else
					{
						// The second transaction reuses the archive's returned data and
						// description and carries the request's original parameters.
						asysTransact tput2 = makeTransact(redir.m_mach, redir.m_port, redir.m_agent, ourHost);
						tput2.m_cmd = redirCmd;
						tput2.m_data = res.m_data;
						tput2.m_type = datType;
						tput2.m_descr = res.m_descr;
						tput2.transactionId = trans.transactionId;
						tput2.m_parm  = apiBase.m_out.m_parm;
						
						// apiBase.m_fileIn is null here when the files were opened by openFiles.
						lastRes = exSock.xmit(tput2, apiBase.m_fileIn, null, apiBase.m_listenerOut);
						if (lastRes == null || lastRes.m_rCode != 0)
						{
							copyRedirectError(finalResponse, lastRes, exSock.m_lastError);
						}
						else
						{
							// The archive's final data replaces the forwarded data, so the done
							// message reports it to the home server.
							data = lastRes.m_data;
							finalResponse.setValue("rcode", "0");
						}
					}
				}
			}
			else if (redir.m_type == asysParmRedirect.REDIR_TYPE_GET)
			{
				// download into the api's output stream
				int redirCmd;
				boolean isList;
				
				// A get streams the archive's reply into apiBase.m_fileOut; type 1 means one file,
				// any other type a list.
				if (trans.m_type == 1)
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
				asysTransact tput = makeTransact(redir.m_mach, redir.m_port, redir.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.m_data = data;
				tput.transactionId = trans.transactionId;

				if (exSock != null)
				{
					lastRes = exSock.xmit(tput, null, apiBase.m_fileOut, apiBase.m_listenerOut);
					if (lastRes == null || lastRes.m_rCode != 0)
						copyRedirectError(finalResponse, lastRes, exSock.m_lastError);
					else
						finalResponse.setValue("rcode", "0");
				}
				else
					copyRedirectError(finalResponse, null, conInfo);
			}
			else if (redir.m_type == asysParmRedirect.REDIR_TYPE_COPY)
			{
				// lookup of a single archived file
				int redirCmd;
				boolean isList;
				
				if (trans.m_type == 1)
				{
					redirCmd = asysCmnd.DATA_SENDDIRECT;
					doneCmd = asysCmnd.NATIVE_USR_COPYDONE;
					isList = false;
				}
				else
				{
					redirCmd = asysCmnd.DATA_SENDDIRECT;
					doneCmd = asysCmnd.NATIVE_USR_COPYDONE;
					isList = true;
				}

				asysTransact tput = makeTransact(redir.m_mach, redir.m_port, redir.m_agent, ourHost);
				tput.m_cmd = redirCmd;
				tput.transactionId = trans.transactionId;
				asysParmHashtable od = (asysParmHashtable)data;

				asysParmHashtable params = new asysParmHashtable();
				params.setValue("archiveid", od.getValue("archiveid"));
				params.setValue("addr", od.getValue("addr"));
				
				asysParmList list = new asysParmList();
				asysParmFile fout = new asysParmFile();
				
				fout.m_key = od.getValue("key");
				fout.m_uniqueId = od.getValue("uniqueId");
				// The size value is parsed as a decimal long.
				fout.m_size = Long.parseLong(od.getValue("size"));
				fout.m_targetVol = od.getValue("volume");
				fout.m_filters = od.getValue("filters");
				fout.m_filterParms = od.getValue("filterParms");

				list.add(fout);
				
				tput.m_parm = params;
				tput.m_data = list;

				asysTransact res = exSock.xmit(tput, null, null);
				if (res == null || res.m_rCode != 0)
					copyRedirectError(finalResponse, res, exSock.m_lastError);
				else
				{
					// The reply's data is forwarded to the home server in the done message.
					data = res.m_data;
					finalResponse.setValue("rcode", "0");
				}
			}
		}

		// The done message is sent in every branch, success or failure. m_id carries the
		// redirect's source engine, m_subCmd the matching *DONE command and "transid" the
		// redirect's transaction id, and the request's credentials go with it.
		asysTransact done = makeTransact(homeSock.m_server, homeSock.m_port, trans.m_srcAgent, ourHost);
		done.m_cmd = asysCmnd.DATA_ENGINECMD;
		finalResponse.m_id = srcEngine; 
		finalResponse.m_subCmd = doneCmd;
		finalResponse.setValue("transid", Integer.toString(transId));
		done.m_parm = finalResponse;
		done.m_data = data;
		done.m_user = trans.m_user;
		done.m_pswd = trans.m_pswd;
		done.m_authCode = trans.m_authCode;
		// The description is passed on only when lastRes was set, i.e. by batch get, get, or the
		// second put exchange; copy sets res instead.
		if (lastRes != null)
			done.m_descr = lastRes.m_descr;
		done.transactionId = trans.transactionId;

		asysTransact tOut = homeSock.Transact(done);
		// The pooled connection is released only after the home exchange, so a nested redirect
		// picks its own connection afresh.
		if (useHomeSock == false && exSock != null)
			m_exSocks.done(exSock);
		if (tOut == null)
		{
			setLastError("asysConnectData::xmit 2 --> " + homeSock.m_lastError);
			ret = RCODE_COMMERROR;
		}
		else
		{
			// The archive info travels with the next redirect, so chained redirects keep going to
			// the same override target.
			if (tOut.m_type == 1 || tOut.m_type == 2)
			{
				// keep the archive info for the follow-up redirect
				tOut.m_archiveInfo = trans.m_archiveInfo;
				ret = handleRedirects(tOut, homeSock, apiBase);
			}
			else
				ret = apiBase.xmitResponse(tOut);
		}
		return ret;
	}
	/**
	 * Sends the file named by the reply's asysParmFile back to the machine in trans.m_srcMach,
	 * with source and target swapped, then hands trans to the api with the outcome merged in.
	 */
	private int handleExtPutFile(asysTransact trans, asysSockClient homeSock, asysApiBase apiBase)
	{
		int ret = 0;
		
	   	// Used when m_srcMach has no colon or its port part does not parse; e.g. "host1:4000"
	   	// gives host1 and 4000, and "host1:x" gives host1 and 2102.
	   	int nPort = 2102;
	   	String szMach = trans.m_srcMach;
	   	
	   	int pos = trans.m_srcMach.indexOf(":");
	   	if (pos >= 0)
	   	{
	   		szMach = trans.m_srcMach.substring(0, pos);
	   		try
	   		{
	   		nPort = Integer.parseInt(trans.m_srcMach.substring(pos + 1));
	   		} catch (Exception e){}
	   	}
	   	
	   	exSocket exSock = m_exSocks.getConnect(szMach, nPort);
		asysTransact tput = new asysTransact();
		tput.m_targetMach = trans.m_srcMach;
		tput.m_targetAgent = trans.m_srcAgent;
		tput.m_srcAgent = trans.m_targetAgent;
		tput.m_srcMach = trans.m_targetMach;
		tput.m_flags = 2;
		tput.m_cmd = asysCmnd.DATA_ENGINECMD;
		tput.m_parm = trans.m_parm;
		tput.m_data = trans.m_data;
		
		try
		{
			// m_data must be an asysParmFile whose m_srcFile can be opened; any exception here
			// becomes rcode 3, reason 101.
			asysParmFile pf = (asysParmFile)tput.m_data;
			File file = new File(pf.m_srcFile);
			FileInputStream fs = new FileInputStream(file);
			pf.setStream(fs);
			pf.m_size = file.length();
			tput.m_type = 3;
			tput.m_user = trans.m_user;
			tput.m_pswd = trans.m_pswd;
			tput.m_authCode = trans.m_authCode;
			tput.transactionId = trans.transactionId;
			asysTransact res = exSock.xmit(tput, null, null);
			if (res == null || res.m_rCode != 0)
			{
				// An error reply passes on its rcode and message; no reply at all becomes rcode 3,
				// reason 100 with the connection error.
				if (res != null)
				{
					trans.m_rCode = res.m_rCode;
					trans.m_errMsg = res.m_errMsg;
				}
				else
				{
					trans.m_rCode = 3;
					trans.m_reason1 = 100;
					trans.m_errMsg = "Couldn't communicate with archive server (" + exSock.m_lastError + ")";
				}
			}
			else
				trans.m_parm = res.m_parm;
		}
		catch (Exception e)
		{
			trans.m_rCode = 3;
			trans.m_reason1 = 101;
			trans.m_errMsg = "Client file opened error (" + e.getMessage() + ")";
		}
		// The connection is returned to the pool before the response is dispatched.
		m_exSocks.done(exSock);
		
		ret = apiBase.xmitResponse(trans);
		return ret;
	}
	
	/**
	 * Sends DATA_UPDRETENTION to each archive matching archiveId, or to all of them for "*", and
	 * collects a per-archive status string under "newlocs" in the reply data.
	 */
	private int handleUpdRetention(asysTransact trans, String archiveId, String retention, asysApiBase apiBase)
	{
		exSocket exSock = null;
		asysParmHashtable ph = (asysParmHashtable)trans.m_parm;		
		asysParmHashtable ph_locs = (asysParmHashtable)trans.m_data;		
		if (ph != null && ph_locs != null)
		{
			String archives = ph.getValue("archives");
			String servers = ph.getValue("servers");
			
			// archives and servers are parallel comma lists: archive i lives at server i, written
			// "host:port". m_data maps each archive id to its file location.
			String[] arcInfos = archives.split(",");
			String[] serverInfos = servers.split(",");
			
			ph_locs.setValue("archives", archives);
			StringBuffer returnVal = new StringBuffer();
			
			// Validate info
			if (archiveId == null || archiveId.length() < 1)
			{
				trans.m_rCode = 3;
				trans.m_reason1 = 404;
				trans.m_errMsg = "Invalid archiveId.(" + archiveId + ")";
				return apiBase.xmitResponse(trans);
			}
			try
			{
				// Retention must parse as an int of at least -1; -1 itself is accepted.
				int tempRet = Integer.parseInt(retention);
				if (tempRet < -1)
				{
					trans.m_rCode = 3;
					trans.m_reason1 = 404;
					trans.m_errMsg = "Invalid retention value.(" + retention + ")";
					return apiBase.xmitResponse(trans);
				}
			}
			catch (Exception e)
			{
				trans.m_rCode = 3;
				trans.m_reason1 = 404;
				trans.m_errMsg = e.getClass().toString() + ":" + e.getMessage();
				return apiBase.xmitResponse(trans);
			}
			
			boolean sendToAll = false;
			if (archiveId.equals("*")) sendToAll = true;
			
			for (int i=0; i<arcInfos.length; i++)
			{
				// Case-insensitive match. Example: archives "A1,A2,A3", archiveId "a2", one
				// successful update with an empty description gives "NOT##DONE##NOT".
				if (sendToAll == false && arcInfos[i].toUpperCase().equals(archiveId.toUpperCase()) == false)
				{
					returnVal.append("NOT");
					if (i < arcInfos.length - 1)
						returnVal.append("##");
					continue;
				}
				
				asysTransact tput = new asysTransact();
				tput.m_targetMach = serverInfos[i];
				tput.m_targetAgent = arcInfos[i];
				tput.m_srcAgent = trans.m_targetAgent;
				tput.m_srcMach = trans.m_targetMach;
				tput.m_flags = 2;
				tput.m_cmd = asysCmnd.DATA_UPDRETENTION;
				tput.m_descr = retention;
				tput.transactionId = trans.transactionId;
				try
				{
					asysParmFile pf = new asysParmFile();
					String fileLoc = ph_locs.getValue(arcInfos[i]);
					pf.m_key = fileLoc;
					tput.m_data = pf;
					String[] conInfos = serverInfos[i].split(":");
				   	exSock = m_exSocks.getConnect(conInfos[0], Integer.parseInt(conInfos[1]));
					asysTransact res = exSock.xmit(tput, null, null);
					if (res == null || res.m_rCode != 0)
					{
						if (res != null)
						{
							trans.m_rCode = 3;
							trans.m_reason1 = res.m_rCode;
							trans.m_errMsg = res.m_errMsg;
						}
						// The first failing archive stops the loop, so later archives are neither
						// updated nor listed in newlocs.
						m_exSocks.done(exSock);
						break;
					}
					// An archive that replies with an empty description is recorded as "DONE";
					// otherwise its description is recorded.
					if (res.m_descr == null || res.m_descr.length() < 1)
						returnVal.append("DONE");
					else
						returnVal.append(res.m_descr);
					
					if (i < arcInfos.length - 1)
						returnVal.append("##");
				}
				catch (Exception e)
				{
					// An exception for one archive sets the error on trans but does not stop the
					// loop.
					trans.m_rCode = 3;
					trans.m_reason1 = 101;
					trans.m_errMsg = "Client file opened error (" + e.getMessage() + ")";
				}
				m_exSocks.done(exSock);
			}
			ph_locs.setValue("newlocs", returnVal.toString());
			// The status string goes out through the api's outgoing data, while trans itself is
			// what is dispatched.
			apiBase.m_out.m_data = ph_locs;
		}
		return apiBase.xmitResponse(trans);
	}
	
	/**
	 * Without a reply the connection error is recorded as rcode 3, reason 100; with a reply, its
	 * rcode, first reason and message are copied.
	 */
	private void copyRedirectError(asysParmHashtable ht, asysTransact trans, String commErr)
	{
		if (trans == null)
		{
			ht.setValue("rcode", Integer.toString(3));
			ht.setValue("reason", "100");
			ht.setValue("errmsg", "Couldn't communicate with archive server (" + commErr + ")");
		}
		else
		{
			ht.setValue("rcode", Integer.toString(trans.m_rCode));
			ht.setValue("reason", Integer.toString(trans.m_reason1));
			ht.setValue("errmsg", trans.m_errMsg);
		}
	}
	/**
	 * Prepares each asysParmFile for upload by attaching an open stream and its size; list selects
	 * a list or a single file. Returns false if any file failed, with their messages appended to
	 * err without separators.
	 */
	private boolean openFiles(asysParmBase fileRef, boolean list, StringBuffer err)
	{
		boolean ret = true;
		if (list == true)
		{
			asysParmList fileList = (asysParmList)fileRef;
			for (int i=0; i<fileList.count(); i++)
			{
				asysParmFile pf = (asysParmFile)fileList.get(i);
				try
				{
					boolean bDirect = false;
					String DIRECT = "DIRECT:";
					String srcFile = pf.m_srcFile;
					// Example: "DIRECT:/data/a.bin" becomes "/data/a.bin"; only its size is set
					// and no stream is opened.
					if (srcFile.indexOf(DIRECT) >= 0)
					{
						srcFile = srcFile.substring(DIRECT.length());
						bDirect = true;
					}
					
					File file = new File(srcFile);
					if (bDirect == false)
					{
						FileInputStream fs = new FileInputStream(file);
						pf.setStream(fs);
					}
					// java.io.File.length() gives 0 for a file that does not exist, so a missing
					// DIRECT file gets size 0 and no error.
					pf.m_size = file.length();
				}
				catch (Exception e)
				{
					// A failing file does not stop the loop; the remaining files are still
					// prepared.
					err.append(e.getMessage());
					ret = false;
				}
			}
		}
		else
		{
			try
			{
				asysParmFile pf = (asysParmFile)fileRef;
				boolean bDirect = false;
				String DIRECT = "DIRECT:";
				String srcFile = pf.m_srcFile;
				if (srcFile.indexOf(DIRECT) >= 0)
				{
					srcFile = srcFile.substring(DIRECT.length());
					bDirect = true;
				}
				
				File file = new File(srcFile);
				if (bDirect == false)
				{
					FileInputStream fs = new FileInputStream(file);
					pf.setStream(fs);
				}
				pf.m_size = file.length();
			}
			catch (Exception e)
			{
				err.append(e.getMessage());
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Fetches one archived file by key straight from the archive agent at mach:port. Returns 0 on
	 * success, 3 when no reply arrives, or the archive's rcode; the error text is set on apiBase.
	 */
	public int getArchiveDirect(asysApiBase apiBase, String mach, int port, String archive, String locFile, long fsize,
			String fkey, String filter, String filterParms)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;
		int ret = 0;
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port, m_timeOut);
		asysSockClient homeSock = (asysSockClient)m_transmit;
		homeSock.setHostName(m_setOurHostname);
		String ourHost = homeSock.m_ourHost;
		// Same choice as in redirects: the home socket for the home server or a listed server on
		// the same port, otherwise a pooled connection.
		if (homeSock.m_server.equalsIgnoreCase(mach) && homeSock.m_port == port)
		{
			exSock = new exSocket();
			exSock.m_sock = homeSock;
			exSock.m_server = homeSock.m_server;
			exSock.m_port = homeSock.m_port;
			useHomeSock = true;
		}
		else
		{
			// reuse the home socket when the target is one of our own servers
			if (m_servers != null)
			{
				for (int i=0; i<m_servers.length; i++)
				{
					if (m_servers[i].equalsIgnoreCase(mach) && m_port == port)
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
						break;
					}
				}
			}
			if (exSock == null)
			{
				exSock = m_exSocks.getConnect(mach, port);
			}
		}
		// No output stream is passed; pf.m_localFile names the local file.
		asysTransact tget = makeTransact(mach, port, archive, ourHost);
		tget.m_cmd = asysCmnd.DATA_GETFILE;
		asysParmFile pf = new asysParmFile();
		pf.m_localFile = locFile;
		pf.m_size = fsize;
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		tget.m_data = pf;
		asysTransact res = exSock.xmit(tget, null, null, apiBase.m_listenerOut);
		if (res == null)
		{
			apiBase.setLastError("asysConnectData::xmit 3 --> " + exSock.m_lastError);
			ret = 3;
		}
		else if (res.m_rCode != 0)
		{
			apiBase.setLastError("asysConnectData::archive -- > " + res.m_errMsg);
			ret = res.m_rCode;
		}
		// Only pooled connections are released; home wrappers are not in the pool.
		if (useHomeSock == false)
			m_exSocks.done(exSock);
		return ret;
	}
	
	/**
	 * Same as the overload above, with elementId also sent as the file's unique id.
	 */
	public int getArchiveDirect(asysApiBase apiBase, String mach, int port, String archive, String locFile, long fsize,
			String fkey, String filter, String filterParms, String elementId)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;
		int ret = 0;
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port, m_timeOut);
		asysSockClient homeSock = (asysSockClient)m_transmit;
		homeSock.setHostName(m_setOurHostname);
		String ourHost = homeSock.m_ourHost;
		if (homeSock.m_server.equalsIgnoreCase(mach) && homeSock.m_port == port)
		{
			exSock = new exSocket();
			exSock.m_sock = homeSock;
			exSock.m_server = homeSock.m_server;
			exSock.m_port = homeSock.m_port;
			useHomeSock = true;
		}
		else
		{
			// reuse the home socket when the target is one of our own servers
			if (m_servers != null)
			{
				for (int i=0; i<m_servers.length; i++)
				{
					if (m_servers[i].equalsIgnoreCase(mach) && m_port == port)
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
						break;
					}
				}
			}
			if (exSock == null)
			{
				exSock = m_exSocks.getConnect(mach, port);
			}
		}
		asysTransact tget = makeTransact(mach, port, archive, ourHost);
		tget.m_cmd = asysCmnd.DATA_GETFILE;
		asysParmFile pf = new asysParmFile();
		pf.m_localFile = locFile;
		pf.m_size = fsize;
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		pf.m_uniqueId = elementId;
		tget.m_data = pf;
		asysTransact res = exSock.xmit(tget, null, null, apiBase.m_listenerOut);
		if (res == null)
		{
			apiBase.setLastError("asysConnectData::xmit 3 --> " + exSock.m_lastError);
			ret = 3;
		}
		else if (res.m_rCode != 0)
		{
			apiBase.setLastError("asysConnectData::archive -- > " + res.m_errMsg);
			ret = res.m_rCode;
		}
		if (useHomeSock == false)
			m_exSocks.done(exSock);
		return ret;
	}
	
	/**
	 * Sends DATA_CONTROLFILE for one key and copies every attribute in the reply's parameter table
	 * into ht. Return codes match getArchiveDirect.
	 */
	public int controlArchiveDirect(asysApiBase apiBase, String mach, int port, String archive, String fkey, String filter,
			String filterParms, Hashtable ht)
	{
		exSocket exSock = null;
		boolean useHomeSock = false;
		int ret = 0;
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port);
		asysSockClient homeSock = (asysSockClient)m_transmit;
		homeSock.setHostName(m_setOurHostname);
		String ourHost = homeSock.m_ourHost;
		if (homeSock.m_server.equalsIgnoreCase(mach) && homeSock.m_port == port)
		{
			exSock = new exSocket();
			exSock.m_sock = homeSock;
			exSock.m_server = homeSock.m_server;
			exSock.m_port = homeSock.m_port;
			useHomeSock = true;
		}
		else
		{
			// reuse the home socket when the target is one of our own servers
			if (m_servers != null)
			{
				for (int i=0; i<m_servers.length; i++)
				{
					if (m_servers[i].equalsIgnoreCase(mach) && m_port == port)
					{
						exSock = new exSocket();
						exSock.m_sock = homeSock;
						exSock.m_server = homeSock.m_server;
						exSock.m_port = homeSock.m_port;
						useHomeSock = true;
						break;
					}
				}
			}
			if (exSock == null)
			{
				exSock = m_exSocks.getConnect(mach, port);
			}
		}
		asysTransact tget = makeTransact(mach, port, archive, ourHost);
		tget.m_cmd = asysCmnd.DATA_CONTROLFILE;
		asysParmHashtable params = new asysParmHashtable();
		asysParmFile pf = new asysParmFile();
		pf.m_key = fkey;
		pf.m_filters = filter;
		pf.m_filterParms = filterParms;
		tget.m_parm = params;
		tget.m_data = pf;
		asysTransact res = exSock.xmit(tget, null, null);
		if (res == null)
		{
			apiBase.setLastError("asysConnectData::xmit --> " + exSock.m_lastError);
			ret = 3;
		}
		else if (res.m_rCode != 0)
		{
			apiBase.setLastError("asysConnectData::archive --> " + res.m_errMsg);
			ret = res.m_rCode;
		}
		if (useHomeSock == false)
			m_exSocks.done(exSock);
		// Without a reply ht is left unchanged.
		if (res == null)
			return ret;
		
		// copy the returned attributes into the caller's table
		params = (asysParmHashtable)res.m_parm;
		Hashtable hret = params.m_table;
		Enumeration e = hret.keys();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			ht.put(key, hret.get(key));
		}
		asysParmFile npf = (asysParmFile)res.m_data;
		// "filekey" is added only when the archive returns a key different from fkey; the returned
		// key must not be null.
		if (npf != null && npf.m_key.equals(fkey) == false)
			ht.put("filekey", npf.m_key);
		return ret;
	}
	
	/**
	 * Pool of archive connections keyed by upper-cased "host:port". A reaper thread runs while the
	 * pool has entries and closes connections that have been idle too long.
	 */
	public class exSockets implements Runnable
	{
		private Hashtable m_socks  = new Hashtable();
		/**
		 * Tells the reaper thread to keep looping; set false when the pool empties, which ends it.
		 */
		private boolean   m_threadRunning = false;
		
		/**
		 * Returns the entry for server:port, creating it if needed, marked in use with its idle
		 * count reset. The socket inside is opened lazily by exSocket.xmit.
		 */
		public synchronized exSocket getConnect(String server, int port)
		{
			// Example: ("Arch1", 3000) and ("ARCH1", 3000) share the key "ARCH1:3000".
			String key = server.toUpperCase() + ":" + Integer.toString(port);
			exSocket exSock = (exSocket)m_socks.get(key);
			if (exSock == null)
			{
				exSock = new exSocket();
				exSock.m_server = server;
				exSock.m_port = port;
				exSock.m_inUse = true;
				exSock.m_lastUse = 0;
				m_socks.put(key, exSock);
				// The first entry added starts the reaper thread, and later entries reuse it.
				if (m_threadRunning == false)
				{
					m_threadRunning = true;
					Thread t = new Thread(this);
					t.start();
				}
				return exSock;
			}
			exSock.m_inUse = true;
			exSock.m_lastUse = 0;
			return exSock;
		}
		
		/**
		 * Marks the entry idle. It is removed at once only when its socket is null, e.g. after
		 * xmit failed twice.
		 */
		public synchronized void done(exSocket exSock)
		{
			exSock.m_inUse = false;
			if(exSock.m_sock == null)
			{
				String key = exSock.m_server.toUpperCase() + ":" + Integer.toString(exSock.m_port);
				m_socks.remove(key);
				if (m_socks.size() < 1)
					m_threadRunning = false;
			}
		}
		
		/**
		 * Closes every socket but keeps the entries, so a later getConnect reconnects lazily
		 * through xmit.
		 */
		public synchronized void closeAll()
		{
			Enumeration e = m_socks.elements();
			while (e.hasMoreElements())
			{
				exSocket exSock = (exSocket)e.nextElement();
				exSock.close();
				m_threadRunning = false;
			}
		}
		
		/**
		 * Called once a minute by run. Each idle entry's count grows by one per call, and the
		 * fifth idle call (about five minutes) closes and removes it. Returns 1 after a removal,
		 * so the caller scans again with a fresh enumeration.
		 */
		public synchronized int checkTimeouts()
		{
			Enumeration e = m_socks.keys();
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				exSocket exSock = (exSocket)m_socks.get(key);
				if (exSock.m_inUse == false)
				{
					exSock.m_lastUse++;
					if (exSock.m_lastUse > 4)
					{
						exSock.close();
						m_socks.remove(key);
						// An emptied pool stops the reaper thread.
						if (m_socks.size() == 0)
						{
							m_threadRunning = false;
							return 0;
						}
						return 1;
					}
				}
			}
			return 0;
		}
		
		/**
		 * Sleeps in 2-second steps, so m_ticks reaches 60 after 30 sleeps and the timeout scan
		 * runs about once a minute.
		 */
		public void run()
		{
			int m_ticks = 0;
			while (m_threadRunning == true)
			{
				try
				{
					Thread.sleep(2000);
					m_ticks += 2;
					if (m_ticks == 60)
					{
						while (checkTimeouts() > 0);
						m_ticks = 0;
					}
				}
				catch (Exception e) {}
			}
		}
	}
	
	/**
	 * One pooled or wrapped connection; for a home wrapper, m_sock is the home socket itself.
	 */
	private class exSocket
	{
		public String           m_server;
		public int 	            m_port;
		public asysSockClient   m_sock = null;
		/**
		 * Number of reaper scans since the connection was last handed out.
		 */
		public int              m_lastUse = 0;
		public boolean          m_inUse = false;
		public String           m_lastError = "";
		/**
		 * Counts attempts within one xmit, which allows a single retry after a failure.
		 */
		public int              m_tryCount = 0;
	
		/**
		 * Convenience form with no listener; it forwards to a four-argument overload.
		 */
		public asysTransact xmit(asysTransact trans, ByteArrayInputStream fIn, ByteArrayOutputStream fOut)
		{
			return xmit(trans, fIn, fOut, null);
		}
		/**
		 * A null or ByteArrayOutputStream fOut selects this overload, since it is more specific
		 * than the OutputStream one.
		 */
		public asysTransact xmit(asysTransact trans, InputStream fIn, ByteArrayOutputStream fOut, asysSnooperListenerIF listener)
		{
			if (m_sock == null)
			{
				m_sock = new asysSockClient(m_server, m_port, m_timeOut);
		        if(m_debug == true)
		        	m_sock.setDebug(m_debug);
			    m_sock.setHostName(m_setOurHostname);
			}
			// On failure the socket is closed and dropped; the call is retried once on a fresh
			// socket and then returns null. m_lastError keeps the last failure.
			m_tryCount++;	
			asysTransact tOut = m_sock.Transact(trans, fIn, fOut, listener);
			if (tOut == null)
			{
				m_lastError = "asysConnectData::xmit 4 --> " + m_sock.m_lastError;
				m_sock.Close();
				m_sock = null;
				if (m_tryCount < 2)
				{
					System.out.println("retrying xmit.. " + m_tryCount);
					return xmit(trans, fIn, fOut, listener);
				}
				m_tryCount = 0;
				return null;
			}
			m_tryCount = 0;
			return tOut;
		}
		
		/**
		 * Behaves exactly like the overload above, for any other OutputStream.
		 */
		public asysTransact xmit(asysTransact trans, InputStream fIn, OutputStream fOut, asysSnooperListenerIF listener)
		{
			if (m_sock == null)
			{
				m_sock = new asysSockClient(m_server, m_port, m_timeOut);
		        if(m_debug == true)
		        	m_sock.setDebug(m_debug);
			    m_sock.setHostName(m_setOurHostname);
			}
			m_tryCount++;	
			asysTransact tOut = m_sock.Transact(trans, fIn, fOut, listener);
			if (tOut == null)
			{
				m_lastError = "asysConnectData::xmit 4 --> " + m_sock.m_lastError;
				m_sock.Close();
				m_sock = null;
				if (m_tryCount < 2)
				{
					System.out.println("retrying xmit.. " + m_tryCount);
					return xmit(trans, fIn, fOut, listener);
				}
				m_tryCount = 0;
				return null;
			}
			m_tryCount = 0;
			return tOut;
		}
		
		/**
		 * Closing leaves m_sock null, which lets done() drop the entry from the pool and lets the
		 * next xmit reconnect.
		 */
		public void close()
		{
			if (m_sock != null)
			{
				m_sock.Close();
				m_sock = null;
			}	
		}
	}

	/**
	 * Watchdog for one xmit call: if done() is not called within m_timeOut seconds, it closes the
	 * home socket and the whole connection, and xmit then sees m_timedOut.
	 */
	private class transTimeout implements Runnable
	{
		public boolean m_timedOut = false;
		private boolean m_isDone = false;
		
		/**
		 * The thread starts at construction, so the wait begins before xmit connects.
		 */
		public transTimeout()
		{
			Thread t = new Thread(this);
			t.start();
		}
		
		/**
		 * notify wakes the waiting thread early, so it exits without closing anything.
		 */
		public synchronized void done()
		{
			m_isDone = true;			
			this.notify();
		}
		
		public synchronized void waitDone() throws Exception
		{
			// Checked under the same lock as done(), so a done() that comes first is not missed by
			// the wait.
			if (m_isDone == false)
			{
				this.wait(m_timeOut * 1000L);
			}
		}
		
		public void run()
		{
			try
			{
				waitDone();
				// A wait that ended without done() means the timeout ran out; a spurious wakeup
				// would also land here.
				if (m_isDone == false)
				{
					m_timedOut = true;
	            	asysSockClient sock = (asysSockClient)m_transmit;
	            	sock.Close();
	            	close();
				}
			}
			catch (Exception e) {}
		}
	}
}
