package com.melrelix.apis;

import com.melrelix.base.asysTransact;
import com.melrelix.comm.asysSockClient;

/**
 * Variant that adds user and password to every outgoing transaction; it keeps the single retry but
 * does not fail over between servers.
 */
public class asysConnectSimpleSecure extends asysConnectSimple
{
	protected String m_user = "";
	protected String m_pswd = "";
	/**
	 * This field hides the parent's m_tryCount; the xmit here counts only in this field.
	 */
	protected int    m_tryCount = 0;

	/**
	 * Constructor.
	 * @param server String server
	 * @param port int port
	 * @param client String client
	 * @param user String user
	 * @param pswd String password
	 */
	public asysConnectSimpleSecure
	(
		String server,
		int    port,
		String client,
		String user,
		String pswd
	)
	{
		super(server, port, client);
		m_user = user;
		m_pswd = pswd;
	}

	/**
	 * Get user
	 * @return String user
	 */
	public String getUser()
	{
		return m_user;
	}

	/**
	 * Get password
	 * @return String password
	 */
	public String getPswd()
	{
		return m_pswd;
	}

	public void setPswd(String pswd)
	{
		m_pswd = pswd;
	}

	/**
	 * Set password code
	 * @param code String code
	 */
	@Override
	public void setPswdCode(String code)
	{
		m_pswd = code;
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
		++m_tryCount;
		a.m_out.m_targetMach = m_server + ":" + Integer.toString(m_port);
		a.m_out.m_srcAgent = m_client;
		a.m_out.m_srcMach = m_sock.m_ourHost;
		a.m_out.m_user = m_user;
		a.m_out.m_pswd = m_pswd;

		asysTransact tOut = m_sock.Transact(a.m_out);

		if (tOut == null)
		{
			setLastError("asysConnectSimpleSecure::xmit --> " + m_sock.m_lastError);
			m_sock.Close();
			m_transmit = null;

			// One reconnect and resend after a failed transaction; a second failure resets the
			// counter and returns error code 11.
			if (m_tryCount < 2)
				return xmit(a);
			else
			{
				m_tryCount = 0;
				return RCODE_COMMERROR;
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
