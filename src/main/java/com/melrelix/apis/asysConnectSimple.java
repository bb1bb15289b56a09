package com.melrelix.apis;

import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

import java.util.Hashtable;

/**
 * Single-socket connection; a comma-separated server string makes a failover list tried in order
 * after repeated failures.
 */
public class asysConnectSimple extends asysConnectBase
{
	protected String  m_server = "";
	protected int     m_port = 2102;
	protected String  m_client = "client";
	protected int     m_tryCount = 0;
	protected String[] m_servers = null;
	protected int m_srvrPos = 0;
	protected Hashtable m_badServers = new Hashtable();

	/**
	 * Constructor of asysConnectSimple
	 * @param server String name of server
	 * @param port int port number for server connection
	 * @param client String string name of client application
	 */
	public asysConnectSimple
	(
		String server,
		int    port,
		String client
	)
	{
		m_port   = port;
		m_client = client;

		// For "a,b" the first entry is picked; m_srvrPos starts at 0 for every new instance, so
		// each one begins with the first server.
		if (server.indexOf(",") > -1)
		{
			m_servers = server.split(",");

			synchronized(m_servers)
			{
				m_srvrPos  = m_srvrPos % m_servers.length;
				m_server = m_servers[m_srvrPos].trim();
				m_srvrPos++;
			}

		}else
			m_server = server;
	}

        /**
         * Determine is the same server
         * @param server String server name
         * @param port int server port
         * @return boolean true if the same server
         */
	public boolean sameServer(String server, int port)
        {
		if (m_server.equalsIgnoreCase(server) && m_port == port)
			return true;
		else
			return false;
        }

	/**
	 * Transact sock forward.
	 * @param a asysApiBase
	 * @return int return value
	 */
	@Override
	public synchronized int xmit(asysApiBase a)
	{
		if (m_transmit == null)
			m_transmit = new asysSockClient(m_server, m_port);

		asysSockClient m_sock = (asysSockClient) m_transmit;

                m_sock.setHostName(m_setOurHostname);
		// One transparent retry: the first failure reconnects and resends, the second falls
		// through to failover or error code 11.
		++m_tryCount;
		a.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
		a.m_out.m_srcAgent = m_client;
		a.m_out.m_srcMach = m_sock.m_ourHost;
		asysTransact tOut = m_sock.Transact(a.m_out);

		if (tOut == null)
		{
			setLastError("asysConnectSimple::xmit --> " + m_sock.m_lastError);
			m_sock.Close();
			m_transmit = null;

			if (m_tryCount < 2)
				return xmit(a);
			else
			{
				if (m_servers != null)
				{
					synchronized(m_badServers)
					{
						// After two failures the current host is marked bad and the first host not
						// yet marked becomes the target with a fresh retry budget.
						m_badServers.put(m_server + ":" + m_port, "");
					}

					for (int i=0;i<m_servers.length;i++)
					{
						if (!m_badServers.containsKey(m_servers[i].trim() + ":" + m_port))
						{
							m_server = m_servers[i].trim();
							m_tryCount = 0;
							System.out.println("retry connect to " + m_server + ":" + m_port);
							return xmit(a);
						}
					}

					// Once every listed host has failed, the list resets to the first host and the
					// bad set is cleared, so the next call starts over.
					m_server = m_servers[0].trim();
					m_badServers.clear();
				}

				m_tryCount = 0;
				return RCODE_COMMERROR;
			}
		}else
		{
			if (m_servers != null)
			{
				synchronized(m_badServers)
				{
					// A success clears this host's bad mark so it can be chosen again on later
					// failover.
					if (m_badServers.containsKey(m_server + ":" + m_port))
						m_badServers.remove(m_server + ":" + m_port);
				}
			}
		}

		m_tryCount = 0;
		return a.xmitResponse(tOut);
	}

	/**
	 * Close transmit connection
	 */
	@Override
	public void close()
	{
		if (m_transmit != null)
		{
			asysSockClient m_sock = (asysSockClient) m_transmit;
			m_sock.Close();
			m_transmit = null;
		}
	}
}
