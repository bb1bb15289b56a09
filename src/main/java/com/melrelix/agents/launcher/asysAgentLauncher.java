/*
 * Runs a TCP relay agent: each configured launcher port accepts client connections and pipes each
 * one, in both directions, to a pooled connection on one of several target host:port pairs chosen
 * round robin. startParms collects port and checker settings before start. start opens one
 * ServerInst thread per port plus a single shared Checker thread, and stopAsync clears the shared
 * m_listening flag before tearing the ports down. Each accepted client gets a Relay thread (client
 * to target) and a streamListener thread (target to client), which share a last-activity time used
 * to close idle pairs. handleCmnd answers control transactions with settings, status, pool and
 * health data, and turns targets on or off.
 */
package com.melrelix.agents.launcher;

import com.melrelix.agents.asysAgent;
import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmList;
import com.melrelix.base.asysParmNameValue;
import com.melrelix.base.asysParmVector;
import com.melrelix.base.asysTransact;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class asysAgentLauncher extends asysAgent {
	/**
	 * Stop flag read by every ServerInst accept loop and by the Checker; start sets it true and
	 * stopAsync sets it false.
	 */
	private boolean m_listening = true;
	/**
	 * One ConnectInfo per SOCKETS block, in the order the blocks arrive.
	 */
	private ArrayList m_serverInfos = new ArrayList();
	/**
	 * ServerInst objects opened by start; command handlers and the Checker walk this list, and
	 * stopAsync empties it.
	 */
	private ArrayList m_launcherServers = new ArrayList();
	private long m_iteration = (long)1*60*1000;		//Default is one minutes.
	/**
	 * A relay with no traffic for longer than this is closed by closeIdleSocket; the value is also
	 * handed to each connection manager.
	 */
	private long m_idleTime = (long)1*60*1000;		//Default is one minutes.
	/**
	 * Created by the first start call only; later start calls see it non-null and do not create
	 * another.
	 */
	private Checker m_checker = null;

	/**
	 * Reported by CONTROL_GETAGENTHEALTH together with m_healthStatus; nothing shown here changes
	 * either value.
	 */
	private int m_healthLevel = 1;					//Target agent health level
	private String m_healthStatus = "running normally...";

	public asysAgentLauncher() {}
	
	/**
	 * PORT is the listening port, DPORT and DHOST are comma lists of target ports and hosts, and
	 * COUNT and PRECONNECT are pool settings.
	 */
	public void startParms(String name,Hashtable attrs) {
		if(name.equals("SOCKETS")) {
			m_serverInfos.add(new ConnectInfo((String)attrs.get("PORT") ,(String)attrs.get("DPORT"),(String)attrs.get("DHOST") ,(String)attrs.get("COUNT")  ,(String)attrs.get("PRECONNECT") ));
		}
		else if(name.equals("CHECKER")) {
			String strIteration = (String)attrs.get("ITERATION");
			// For example ITERATION "5" gives 300000 ms; a missing or empty value keeps the
			// default.
			if(strIteration!=null && strIteration.length()>0) m_iteration = Integer.parseInt(strIteration)*60*1000;	//Changes minutes to milliseconds
			String strIdleTime = (String)attrs.get("IDLETIME");
			if(strIdleTime!=null && strIdleTime.length()>0) m_idleTime = Integer.parseInt(strIdleTime)*60*1000;		//Changes minutes to milliseconds
		}
	}
	
	public void endParms(String name) {
		return;
	}
	
	public boolean start() {
		m_listening = true;
		
		for(int i=0;i<m_serverInfos.size();i++) {
			ConnectInfo ci = (ConnectInfo)m_serverInfos.get(i);
			ServerInst si = null;
			
			try {
				// The constructor builds and starts the pools and can throw, for example when
				// DPORT or DHOST was missing and its list is null; that port is then only logged.
				// The socket is bound later in run, so a bind failure does not stop the instance
				// from being kept.
				si = new ServerInst(ci);
				si.start();
				m_compLog.debug(3,"%1 opened successfully",ci.launcherPort,"");
			}
			 catch (Exception ex) {
				m_compLog.debug(0,"%1 open error (%2)",ci.launcherPort,ex.getMessage());
			 }

			// The entry is added only when the port instance was created.
			if (si != null) m_launcherServers.add(si);
		}
		
		if(m_checker==null) {
			m_checker = new Checker();
			m_checker.start();
		}
		
		return true;
	}

	/**
	 * m_listening is cleared first so that each accept loop treats the IOException from its closed
	 * server socket as a stop, not a failure.
	 */
	public void stopAsync() {
		m_listening = false;
		
		int cnt = m_launcherServers.size();
		
		for(int i=0;i<cnt;i++) {
			// Taking index 0 cnt times empties the list front to back.
			ServerInst si = (ServerInst)m_launcherServers.remove(0);
			si.terminate();
		}

		return;
	}
	
	public void processAsync(asysTransact t) {
		// Requests for other agents, or that want no response, are only logged and get no
		// response.
		if(t.m_targetAgent.equals(m_name) && t.m_flags==asysTransact.RSP_REQUESTED) {
			handleCmnd(t);
		} else {
			m_compLog.debug(3,"Processing fail %1 (%2)",t.m_targetAgent,Integer.toString(t.m_flags));
		}

		return;
	}

	public void handleCmnd(asysTransact t) {
		if(t.m_cmd==asysCmnd.CONTROL_GETACTIVITY) {

			//Null means enquire all items.
			//If not, analyses the enquired item.
			if(t.m_parm==null) {
				asysParmList d = new asysParmList();
				
				for(int i=0;i<m_launcherServers.size();i++) {
					asysParmHashtable data = new asysParmHashtable();
					ServerInst si = (ServerInst)m_launcherServers.get(i);
					si.getProps(data);
					d.add(data);
				}
				
				t.m_data = d;
			} else {
				// The parm name picks the report; any other name leaves an empty list.
				asysParmNameValue p = (asysParmNameValue)t.m_parm;
				asysParmList d = new asysParmList();
				
				if(p.m_name!=null && p.m_name.equals("configure")) {
												
					asysParmHashtable data = new asysParmHashtable();
					// The configure values come from the outer checker settings, so they are the
					// same on every port and the first instance is read.
					ServerInst si = (ServerInst)m_launcherServers.get(0);
					si.getDetails(p.m_name,data);
					
					d.add(data);
				}
				else if(p.m_name!=null && p.m_name.equals("status")) {
					
					for(int i=0;i<m_launcherServers.size();i++) {
						asysParmHashtable data = new asysParmHashtable();
						ServerInst si = (ServerInst)m_launcherServers.get(i);
						si.getDetails(p.m_name,data);
						d.add(data);
					}					
				}
				else if(p.m_name!=null && p.m_name.equals("conpools")) {
					for(int i=0;i<m_launcherServers.size();i++) {						
						ServerInst si = (ServerInst)m_launcherServers.get(i);
						// Each port's pool status is keyed with its launcher port plus ":" and
						// appended flat into one list.
						asysParmList data = si.m_conMngr.getStatus(si.m_ci.launcherPort+":");
						d.append(data);
					}
				}

				t.m_data = d;
			}
		} else if(t.m_cmd==asysCmnd.CONTROL_GETAGENTHEALTH) {
			// The caller supplies the list in m_data; one row of type, name, status text and level
			// is added to it.
			asysParmList l = (asysParmList)t.m_data;
			asysParmVector v = new asysParmVector();
			v.setValues(m_type,m_name,m_healthStatus,Integer.toString(m_healthLevel));
			l.add(v);
		} else if (t.m_cmd == asysCmnd.CONTROL_CONNECT) {
			if (t.m_parm != null) {
				asysParmNameValue p = (asysParmNameValue) t.m_parm;
				// The value has the form launcherPort:targetPort:targetHost, so "2100:5000:hostA"
				// re-enables key "hostA:5000" on port 2100, the host:port form used in m_svrList.
				// Only the first matching port is changed.
				String[] cons = p.m_value.split(":");
				for (int i = 0; i < m_launcherServers.size(); i++) {
					asysParmHashtable data = new asysParmHashtable();
					ServerInst si = (ServerInst) m_launcherServers.get(i);
					if (cons != null && cons[0].equals(si.m_ci.launcherPort)) {

						String hostInfo = (cons[2] + ":" + cons[1]);
						si.setDisable(hostInfo,false);
						break;
					}
				}

				asysParmList d = new asysParmList();

				// Details for every port are built with the parm name as the detail type, so only
				// "status" or "configure" produce content.
				for (int i = 0; i < m_launcherServers.size(); i++) {
					asysParmHashtable data = new asysParmHashtable();
					ServerInst si = (ServerInst) m_launcherServers.get(i);
					si.getDetails(p.m_name, data);
					d.add(data);
				}
				t.m_data = d;
			}
		} else if (t.m_cmd == asysCmnd.CONTROL_DISCONNECT) {
			if (t.m_parm != null) {
				asysParmNameValue p = (asysParmNameValue) t.m_parm;
				// Same value form as connect; the pair goes into the disable table so
				// getDestAgentSocket and checkComm skip it, while relays already open on it stay
				// open.
				String[] cons = p.m_value.split(":");
				for (int i = 0; i < m_launcherServers.size(); i++) {
					asysParmHashtable data = new asysParmHashtable();
					ServerInst si = (ServerInst) m_launcherServers.get(i);
					if (cons != null && cons[0].equals(si.m_ci.launcherPort)) {

						String hostInfo = (cons[2] + ":" + cons[1]);
						si.setDisable(hostInfo,true);
						break;
					}
				}

				asysParmList d = new asysParmList();

				for (int i = 0; i < m_launcherServers.size(); i++) {
					asysParmHashtable data = new asysParmHashtable();
					ServerInst si = (ServerInst) m_launcherServers.get(i);
					si.getDetails(p.m_name, data);
					d.add(data);
				}
				t.m_data = d;
			}
		}
		
		// Every path, including unknown commands, ends with a response.
		respond(t);
	}	

	/**
	 * Every m_iteration ms, closes idle relays and probes every target on each port.
	 */
	class Checker extends Thread{
		public Checker() {
			super();
		}
		
		public void run() {
			try {
				m_compLog.debug(3,"--- Checker start...","","");
				
				// m_listening is read once per round, so after stopAsync the thread ends only once
				// the current sleep is over.
				while(m_listening) {
					m_compLog.debug(3,"--- Checking COMM agent...","","");
					
					for(int i=0;i< m_launcherServers.size();i++) {
						ServerInst si = (ServerInst)m_launcherServers.get(i);
						si.closeIdleSocket();
						si.checkComm();
					}
					
					Thread.sleep(m_iteration);
				}
				
				m_compLog.debug(3,"--- Checker stop...","","");
			}
			catch (Exception ex) {
			    System.out.println("[DEBUG start]-------------------------------------");
			    System.err.println(getCurrentTime());
			    ex.printStackTrace();
			    System.out.println("[DEBUG end]---------------------------------------");
			}
		}
	}

	/**
	 * One launcher port: its own connection manager, accept loop, target list, bad and disabled
	 * target sets, and table of open relays.
	 */
	class ServerInst extends Thread {
		public asysAgentConMngr m_conMngr = null;		//Connection manager for this launcher port
		public ConnectInfo m_ci = null;
		public ServerSocket m_serverSock = null;
		/**
		 * Round robin index into m_svrList, advanced by each getDestAgentSocket call.
		 */
		public int m_svrPos = 0;
		/**
		 * linkId to Relay for open client connections; also the lock for target selection, idle
		 * closing and cascade closing.
		 */
		public Hashtable m_relayThreads = new Hashtable();
		/**
		 * Keys are host:port strings with empty values; only membership matters.
		 */
		public Hashtable m_badCommTbl = new Hashtable();			//Hashtable of target agents that don't have good connection.
		public Hashtable m_disableTbl = new Hashtable();			//Hashtable of target agents that been set to disable.
		/**
		 * Target host:port strings, in host-major order.
		 */
		public Vector m_svrList = new Vector();
		
		ServerInst(ConnectInfo ci) {
			m_ci = ci;
			init();
		}
		
		private void init() {
			m_conMngr = new asysAgentConMngr((int)m_idleTime);

			// Hosts "a,b" and ports "1,2" give a:1, a:2, b:1, b:2, each with its own pool of
			// m_ci.count connections.
			for(int i=0;i<m_ci.srvrList.length;i++) {
				for(int j=0;j<m_ci.ports.length;j++)
					m_svrList.addElement(m_ci.srvrList[i] + ":" + m_ci.ports[j]);
			}
			
			for(int i = 0; i<m_svrList.size();i++) {
				m_conMngr.addPool((String)m_svrList.elementAt(i),m_ci.count, m_ci.preconnect);
			}
			
			m_conMngr.start(m_compLog);
		}
		
		public void run()  {
			try {
				Socket clientSocket;

				// The loopback address is only used in the log message; the bind uses the wildcard
				// address.
				InetAddress serverAddr = InetAddress.getByName(null);
				m_serverSock = new ServerSocket();
				m_serverSock.setReuseAddress(true);
				// Binds on all local addresses with a backlog of 300; reuse lets the port be bound
				// again right after a restart.
				m_serverSock.bind(new InetSocketAddress(Integer.parseInt(m_ci.launcherPort)), 300);
				int inCount = 0;

				m_compLog.debug(3,"--- Waiting for first connection on %1 %2",serverAddr.getHostName(),m_ci.launcherPort);

				while(m_listening) {
					try {
						clientSocket = m_serverSock.accept();
						clientSocket.setTcpNoDelay(true);
						
						String clientAddress = clientSocket.getInetAddress().getHostAddress();

						// Link ids count up from 0 per port and identify the relay in the table
						// and the logs.
						Integer linkId = new Integer(inCount++); //Keep track of thread

						try {
							// Holding the lock while choosing a target makes closeIdleSocket and
							// closeCascade wait, up to the whole retry time of getDestAgentSocket.
							synchronized (m_relayThreads) {
								asysAgentConMngr.SocketConn targetAgent = getDestAgentSocket(m_svrList.size());

								if (targetAgent == null) {
									throw new Exception("Launcher refused connection.");
								}

								// The relay is registered before it starts so that its own cleanup
								// finds and removes its entry.
								Relay rT1 = new Relay(linkId, clientSocket, this,targetAgent);
								m_relayThreads.put(linkId, rT1);
								m_compLog.debug(3, "--- Accepted connection from %1#%2", clientAddress, linkId.toString());
								rT1.start();
							}
						}
						catch (Exception ex) {
							m_compLog.debug(0,"--- Failed to relay %1, (%2)", "from " + clientAddress + "#" + linkId, ex.getMessage());
							// When no target is found the client is closed right away.
							if (clientSocket != null) {
								clientSocket.close();
							}
						}	
					} 
					catch (IOException e) {
						// Closing the server socket in terminate makes accept throw here.
						if(!m_listening) {
							m_compLog.debug(1,"--- Stop listening on port %1 (%2)",m_ci.launcherPort,e.getMessage());
						} else {
							m_compLog.debug(1,"--- Failed to connect from client on port %1 (%2)",m_ci.launcherPort,e.getMessage());
						}
					}
				}
				
				if (m_serverSock != null) {
					try {
						m_serverSock.close();
					}
					catch (IOException e) {}
				}			
			} catch (IOException e) {
				m_compLog.debug(0,"--- Failed to create server socket,%1 (%2)",m_ci.launcherPort,e.getMessage());
				return;
			}
		}
		
		/**
		 * svrCnt must be above zero, as the first modulo would throw on zero. Disabled targets are
		 * skipped.
		 */
		public asysAgentConMngr.SocketConn getDestAgentSocket(int svrCnt)
		{
			asysAgentConMngr.SocketConn destAgtSocket = null;
			
			if (m_serverInfos != null) {
				// At most 20 tries with a 500 ms pause after each failure, so a caller can block
				// about 10 s and then get null.
				for(int loopCnt=0; loopCnt<20; loopCnt++){
					m_svrPos %= svrCnt;
					String strSvrAddr = (String)m_svrList.elementAt(m_svrPos);
					//Check if target agent has been set to disable
					if (!m_badCommTbl.containsKey(strSvrAddr)) {
						if (!m_disableTbl.containsKey(strSvrAddr)) {
							StringBuffer fatalErr = new StringBuffer();
							destAgtSocket = m_conMngr.getConnect(strSvrAddr,fatalErr);
							if (destAgtSocket != null) {
								break;
							}
							else if (fatalErr.length() > 1) {
								m_compLog.debug(0,"--- Bad connection with the target server (mode1),%1 (%2)",strSvrAddr,fatalErr.toString());
								m_badCommTbl.put(strSvrAddr, "");
							}
						}
					}
					else if (!m_disableTbl.containsKey(strSvrAddr)) {
						StringBuffer fatalErr = new StringBuffer();
						destAgtSocket = m_conMngr.getConnect(strSvrAddr,fatalErr);
						if (destAgtSocket != null){
							m_badCommTbl.remove(strSvrAddr);
							break;
						}
						else if (fatalErr.length() > 1) {
							m_compLog.debug(0,"--- Bad connection with the target server (mode2),%1 (%2)",strSvrAddr,fatalErr.toString());
						}
					}
					
					m_svrPos++;
					try {Thread.sleep(500);} catch(Exception e){}
					m_compLog.debug(4,"--- Retry getDestAgentSocket,%1 (%2)",strSvrAddr,Integer.toString(loopCnt));
				}
				
				// Moves on past the chosen target, so with 3 targets a success at index 1 makes
				// the next call start at 2.
				m_svrPos++;
			}
			
			return destAgtSocket;
		}
		
		public void finalize() {
			if (m_serverSock != null) {
				try {
					m_serverSock.close();
				} catch (IOException e) {}
			}
		}
		
		/**
		 * Closes every relay idle longer than m_idleTime.
		 */
		public void closeIdleSocket() {
			
			synchronized(m_relayThreads) { 
				long currentTime = System.currentTimeMillis();
				Enumeration em = m_relayThreads.keys();
				while (em.hasMoreElements()) {
					Integer linkId = (Integer)em.nextElement();				
					Relay rt = (Relay)m_relayThreads.get(linkId);
					
					// With a 60000 ms limit, a relay whose last traffic was 61 s ago is closed.
					if((m_idleTime <  (currentTime - rt.getLastAct())) 
						&& (rt != null) ) {
				        if (rt.in != null) {
							InetAddress ia1 = rt.in.getInetAddress();
							String clientAddress = ia1.getHostAddress();
							
							m_compLog.debug(3,"-- Client socket closed,closeIdleSocket, %1#%2", clientAddress, linkId.toString());
				        }
				        
				        // closeSock removes the entry from m_relayThreads itself.
				        rt.closeSock();
			        }
				}
			}			
		}
		
		/**
		 * Closes every relay on this port and empties the relay table.
		 */
		private void closeCascade() {
			// Cascade close all Relay threads and its sockets.
			synchronized(m_relayThreads) {
				Enumeration em = m_relayThreads.keys();
				while (em.hasMoreElements()) {
					Integer linkId = (Integer)em.nextElement();
					Relay rt = (Relay)m_relayThreads.get(linkId);
					
					if (rt != null) {
						if (rt.in != null) {
							InetAddress ia1 = rt.in.getInetAddress();
							String clientAddress = ia1.getHostAddress();

							m_compLog.debug(3,"-- Client socket closed,closeCascade, %1#%2", clientAddress, linkId.toString());
						}
						rt.closeSock();
					}
				}
				// Clearing also drops any entry whose closeSock did not remove it.
				m_relayThreads.clear();
			}			
		}

		/**
		 * Probes each enabled target once, clearing or setting its bad mark; this lets bad targets
		 * return to mode 1 in getDestAgentSocket.
		 */
		public void checkComm() {
			asysAgentConMngr.SocketConn destAgtSocket = null;
			
			for(int i = 0; i<m_svrList.size();i++) {
				String connectAddress = (String)m_svrList.elementAt(i);
				//Check if target agent has been set to disable
				if (!m_disableTbl.containsKey(connectAddress)) {
					StringBuffer fatalErr = new StringBuffer();
					destAgtSocket = m_conMngr.getConnect(connectAddress, fatalErr);
					
					if(destAgtSocket != null) {
						// The probe connection goes straight back to the pool; only whether one
						// was obtained matters.
						m_conMngr.releaseConnect(destAgtSocket,1);
	
						if (m_badCommTbl.containsKey(connectAddress)) {
							m_badCommTbl.remove(connectAddress);
						}
					}
					else if (fatalErr.length() > 0) {
						m_compLog.debug(0,"--- Bad connection with %1 (%2)",connectAddress,fatalErr.toString());
						m_badCommTbl.put(connectAddress,"");
					}
				}
			}
		}

		/**
		 * Drops both target sets, closes all relays, then closes the server socket, which wakes
		 * the accept loop.
		 */
		public void terminate() {
			if (m_badCommTbl != null) {
				m_badCommTbl.clear();
				m_badCommTbl = null;
			}
			
			if (m_disableTbl != null) {
				m_disableTbl.clear();
				m_disableTbl = null;
			}
			
			closeCascade();
			finalize();
		}

		/**
		 * Fills launcherPort plus the comma-joined target ports and hosts, e.g. "5000,5001" and
		 * "a,b".
		 */
		public void getProps(asysParmHashtable props) {
			
			props.setValue("launcherPort",m_ci.launcherPort);
			
			StringBuffer portList = new StringBuffer();
			
			for(int i=0;i<m_ci.ports.length;i++) {
				if(portList.length()>0) portList.append(",");
				portList.append(m_ci.ports[i]);
			}
			
			props.setValue("launcherDPort",portList.toString());
			
			StringBuffer srvrList = new StringBuffer();
			
			for(int i=0;i<m_ci.srvrList.length;i++) {
				if(srvrList.length()>0) srvrList.append(",");
				srvrList.append(m_ci.srvrList[i]);
			}
			
			props.setValue("launcherDHost",srvrList.toString());
		}

		/**
		 * "status" fills one entry per host and port pair; "configure" fills the checker settings
		 * and class name; other types add nothing.
		 */
		public void getDetails(String type,asysParmHashtable ph) {
			if(type.equals("status")) { 
				//ServerPort, Target Port,Target Host,Good/Bad Comm,Count of Socket in use.
				
				ph.setValue("launcherPort",m_ci.launcherPort);
				
				StringBuffer portList = new StringBuffer();
				
				for(int i=0;i<m_ci.ports.length;i++) {
					if(portList.length()>0) portList.append(",");
					portList.append(m_ci.ports[i]);
				}
				
				ph.setValue("launcherDPorts",portList.toString());
				ph.setValue("launcherDPortCnt",Integer.toString(m_ci.ports.length));
				ph.setValue("launcherDHostCnt",Integer.toString(m_ci.srvrList.length));		

				Hashtable badCommTbl = null;
				Hashtable disableTbl = null;
				Hashtable list = null;
				int relayCnt = 0;
								
				for(int i=0;i<m_ci.srvrList.length;i++) {
					for(int j=0;j<m_ci.ports.length;j++) {
						//Good/Bad Comm of target agent host
						String svrInfo = m_ci.srvrList[i];

						// Clones give a snapshot, so the counts come from a copy made at that
						// moment.
						badCommTbl = (Hashtable)m_badCommTbl.clone();
						if(badCommTbl != null && badCommTbl.containsKey(m_ci.srvrList[i] + ":" + m_ci.ports[j])){
							// Bad and disabled targets both show as Disconnect; the bad mark is
							// checked first.
							svrInfo += ",Disconnect";
						}
						else {
							//Denotes the target agent host is manually disabled.
							disableTbl = (Hashtable)m_disableTbl.clone();
							if(disableTbl != null && disableTbl.containsKey(m_ci.srvrList[i] + ":" + m_ci.ports[j])){
								svrInfo += ",Disconnect";
							}
							else {
								svrInfo += ",OK";
							}
						}					
						relayCnt = 0;
						
						//Count of Socket in use.
						if(m_relayThreads!=null && m_relayThreads.size()>0) {
							list = (Hashtable)m_relayThreads.clone();
							Enumeration em =list.elements();
							
							while(em.hasMoreElements()) {
								Relay relay = (Relay)em.nextElement();
								// A relay counts toward a pair when its target pool name equals
								// that host:port.
								if((m_ci.srvrList[i] + ":" + m_ci.ports[j]).equals(relay.targetAgent.poolName)) relayCnt++;
							}

							list = null;
						}
						
						svrInfo += "," + relayCnt;						
						// Host index 0 "a", port index 1, disabled, with 2 relays gives key
						// "launcherDHost_0_1" and value "a,Disconnect,2".
						ph.setValue("launcherDHost_" + i + "_" + j, svrInfo);
					}
				}	
			} else if(type.equals("configure")) {
				//Configuration
				//ITERATION, IDLETIME, Launcher Class.
				
				ph.setValue("checkerIteration",Integer.toString((int)(m_iteration/(60*1000))));
				// Converts ms back to whole minutes, so 300000 reports "5".
				ph.setValue("checkerIdletime",Integer.toString((int)(m_idleTime/(60*1000))));
				ph.setValue("launcherClass",asysAgentLauncher.class.getName());
			}
		}

		/**
		 * Marks a host:port as disabled, or enabled again, for this port.
		 */
		public void setDisable(String hostInfo, boolean isSetDisable) {
			synchronized (m_disableTbl) {
				if (isSetDisable) {
					m_disableTbl.put(hostInfo, "");
				}
				else {
					m_disableTbl.remove(hostInfo);
				}
			}
		}
	}

	/**
	 * Carries one client connection: this thread copies client bytes to the target, while a
	 * streamListener copies target bytes back.
	 */
	class Relay extends Thread {
		public static final int CLIENT_TO_AGENT = 0;
		public static final int AGENT_TO_CLIENT = 1;
		
		private ServerInst m_si = null;
		public Integer linkId = null;
		public asysAgentConMngr conMngr = null;

		private Socket in;
		/**
		 * Time in ms of the last data in either direction; written by this thread and by its
		 * streamListener, read by closeIdleSocket.
		 */
		private long lastAct = 0;

		public asysAgentConMngr.SocketConn targetAgent = null;
		public boolean isClientAct = false, 
					   isAgentAct = false;
		/**
		 * Set by createAgentListener; closeSock returns the target connection to the pool only
		 * once it is set.
		 */
		public Socket m_outSock = null; 
        public OutputStream m_os = null;
				
		Relay(Integer lnkId, Socket in,ServerInst si, asysAgentConMngr.SocketConn tAgent) {
			super();
			
			this.linkId = lnkId;
			this.in = in;
			this.conMngr = si.m_conMngr;
			this.m_si = si;
			this.targetAgent = tAgent;
			this.lastAct = System.currentTimeMillis();
		}
		
		/**
		 * Closes the client socket, drops this relay from the port's table and returns the target
		 * connection to its pool.
		 */
		private void closeSock() {
			try {
		        if (in != null) {
		        	in.close();
		        	m_si.m_relayThreads.remove(linkId);
		        }
                if (m_outSock != null) {
                	//Return socket to conMgr
                	conMngr.releaseConnect(targetAgent, 1);
                }		        	            					
			}
			catch (Exception ex) {
				if(m_compLog.getDebugLevel()>3) {
		        	System.err.println(getCurrentTime());
		        	ex.printStackTrace();
				}
			}
		}
		
		public long getLastAct() {
			return lastAct;
		}
		
 		public void run() {
			InputStream is = null;

			try {
			   is = in.getInputStream();
			   if(m_compLog.getDebugLevel()>3)
				  System.out.println("#1 " + Thread.currentThread().getName() + 
						  " using " + targetAgent.poolName + ":" + targetAgent.sockId + " pool");
			   
			   // If this throws, the target connection is released and the thread ends without
			   // copying.
			   createAgentListener();
			} catch (Exception ex) {
				if(m_compLog.getDebugLevel()>3) {
			       System.err.println(getCurrentTime());
			       ex.printStackTrace();
				}
				//Return socket to conMgr
				conMngr.releaseConnect(targetAgent, 1);
		       return;
			}
			
			try {
				byte[] buf=new byte[8192];
				int nRead = 0;
				// Copies in chunks of up to 8192 bytes with a flush each time, until the client
				// ends its stream.
				while((nRead = is.read(buf, 0, buf.length)) != -1) {
					lastAct = System.currentTimeMillis();
					m_os.write(buf, 0, nRead);
					m_os.flush();
				}
			}
			catch (Exception ex) {
				if(m_compLog.getDebugLevel()>3) {
			        System.err.println(getCurrentTime());
			        ex.printStackTrace();
				}
			}
		    finally {
		        if(m_compLog.getDebugLevel()>3)
		           System.out.println(Thread.currentThread().getName() + " closing");
		        // Runs on every exit, whether the client closed or a read or write failed.
		        closeSock();
		    }
		}
		
		/**
		 * The listener only reads from the target and writes to the client, so it can start before
		 * m_os is set.
		 */
		private void createAgentListener() throws Exception {
			streamListener SL = new streamListener(targetAgent,in,this);
			SL.start();
			
			try {
				m_outSock = targetAgent.sock;
				m_os = m_outSock.getOutputStream();
			} 
			catch (Exception ex) {
				if(m_compLog.getDebugLevel()>3) {
			        System.err.println(getCurrentTime());
			        ex.printStackTrace();
				}
				closeSock();
			}
		}		
	}

	/**
	 * Copies target-to-client bytes for one Relay and updates the parent's last activity time.
	 */
	class streamListener extends Thread
	{
		private asysAgentConMngr.SocketConn m_inSockConn = null;
		private Socket m_outToClientSock = null;
		private InputStream m_agentIs = null;
		private OutputStream m_clientOs = null;
		private asysAgentConMngr m_conMngr = null;
		private ServerInst m_si = null;
		private Relay m_parent = null;
		private Integer m_parentLinkId = null;
		
		/**
		 * Throws when either stream cannot be opened, which ends the parent Relay's start-up.
		 */
		streamListener(asysAgentConMngr.SocketConn in, Socket out, Relay parent) throws Exception
		{
			super();
			init(in,out);
			this.m_conMngr = parent.conMngr;
			this.m_parent = parent;
			this.m_si = parent.m_si;
			this.m_parentLinkId = parent.linkId;
		}
		
		public void init(asysAgentConMngr.SocketConn in, Socket out) throws Exception
		{
			m_inSockConn = in;
			m_outToClientSock = out;

			m_agentIs = in.sock.getInputStream();
			m_clientOs = out.getOutputStream();	
		}
		
		public void run()
		{
			try {
				byte[] buf = new byte[8192];
				int nRead = 0;
				// Runs until the target ends its stream or a read or write fails.
				while((nRead = m_agentIs.read(buf, 0, buf.length)) != -1) {

					m_parent.lastAct = System.currentTimeMillis();
					m_clientOs.write(buf, 0, nRead);
					m_clientOs.flush();
				}
			} catch (Exception ex) {
				if(m_compLog.getDebugLevel()>3) {
			        System.err.println(getCurrentTime());
			        ex.printStackTrace();
				}				
			}
		    finally {
		        if(m_compLog.getDebugLevel()>3)
		           System.out.println(Thread.currentThread().getName() + " closing");
		        closeSock();
		    }			
		}
		
		/**
		 * Returns the target connection to the pool, closes the client socket and drops the parent
		 * from the relay table.
		 */
		private void closeSock() {
			if (m_compLog.getDebugLevel()>3) 
				System.out.println(Thread.currentThread().getName() + " release " + m_inSockConn.poolName + ":" + m_inSockConn.sockId + " pool");

			try {				
				//Return socket to m_conMgr
				if(m_inSockConn != null) {
					m_conMngr.releaseConnect(m_inSockConn, 1);
				}
				
				if (m_outToClientSock != null) {
					// Closing the client socket ends the parent's blocking read, so the Relay
					// finishes and runs its own cleanup too.
					m_outToClientSock.close();
					m_si.m_relayThreads.remove(m_parentLinkId);
				}
			}
			catch (Exception ex) {
				if(m_compLog.getDebugLevel()>3) {
			        System.err.println(getCurrentTime());
			        ex.printStackTrace();
				}								
			}
		}

	}
	
	/**
	 * Settings from one SOCKETS block; without COUNT the pool size stays 9999 and preconnect stays
	 * false.
	 */
	class ConnectInfo {
		String launcherPort = "2100";
		String[] ports = null;
		String[] srvrList = null;
		int count = 9999;
		boolean preconnect = false;
			
		ConnectInfo(String lPort, String strPort, String srvr, String cnt, String strPreCon) {
			m_compLog.debug(3, "ConnectInfo %1", lPort + "," + strPort + "," + srvr + "," + cnt + "," + strPreCon, "");
			
			launcherPort = lPort;
			// "5000,5001" gives two ports; a missing value leaves the list null.
			ports = (strPort != null)? strPort.split(","):null;
			srvrList = (srvr != null)? srvr.split(","):null;
			
			//asysAgentConMgr parms
			if(cnt!=null && !cnt.trim().equals("")) {
				count = Integer.parseInt(cnt);
				preconnect = (strPreCon!=null && strPreCon.equalsIgnoreCase("TRUE"))?true:false;
			}			
		}
	}
}
