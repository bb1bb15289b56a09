/*
 * Client side of a request/reply exchange over one TCP connection. Transact opens the socket on
 * first use and wraps it in an asysSockBase. It sends a transaction with an optional stream of
 * file data, then receives the reply transaction and writes any returned file data to fOut. The
 * connection is kept for later calls while they succeed. A failed send or receive copies the error
 * into m_lastError, closes the connection and clears m_client, so the next call reconnects; the
 * failed call returns null.
 */
package com.melrelix.comm;

import com.melrelix.apis.asysSnooperListenerIF;
import com.melrelix.base.asysTransact;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class asysSockClient {
    public String m_server;
    public int m_port;

    /**
     * Null before the first Transact and after Close or a failed exchange; a non-null value is the
     * open connection that the next call reuses.
     */
    private asysSockBase m_client = null;

    public String m_ourHost = "";
    public String m_lastError = "";
    /**
     * Passed to asysSockBase each time a connection is made; it stays 0 unless the three-argument
     * constructor set it.
     */
    private int m_timeOut = 0;

    private boolean m_debug = false;

    public asysSockClient(String server, int port) {
        m_server = server;
        m_port = port;
    }

    public asysSockClient(String server, int port, int timewait) {
        m_server = server;
        m_port = port;
        m_timeOut = timewait;
    }

    /**
     * With no open connection this does nothing; after it, the next Transact opens a new socket.
     */
    public void Close() {
        if (m_client != null) {
            m_client.Close();
            m_client = null;
        }
    }

    public void setDebug(boolean flg) {
        m_debug = flg;
    }

    /**
     * A null or empty name is replaced by the local machine's host name in upper case, while a
     * given name is stored unchanged. If the lookup throws, m_ourHost keeps its previous value.
     */
    public void setHostName(String hostname) {
        if ((hostname == null) || hostname.equals("")) {
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String hostName = addr.getHostName();
                m_ourHost = hostName.toUpperCase();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            m_ourHost = hostname;
        }
    }

    /**
     * Two nulls select the ByteArrayInputStream overload as the most specific match, and that
     * overload in turn reaches the four-argument ByteArrayOutputStream version.
     */
    public asysTransact Transact(asysTransact in) {
        return Transact(in, null, null);
    }

    public asysTransact Transact(asysTransact in,
                                 ByteArrayInputStream fIn,
                                 ByteArrayOutputStream fOut) {
        return Transact(in, fIn, fOut, null);
    }

    public asysTransact Transact(asysTransact in,
                                 InputStream fIn,
                                 ByteArrayOutputStream fOut) {
        return Transact(in, fIn, fOut, null);
    }

    /**
     * Returns the reply, or null when the connection cannot be opened or the exchange fails; in
     * either case m_lastError then holds the reason.
     */
    public asysTransact Transact(asysTransact in,
                                 InputStream fIn,
                                 ByteArrayOutputStream fOut,
                                 asysSnooperListenerIF snooper) {
        if (m_client == null) {
            Socket s = null;
            try {
                s = new Socket(m_server, m_port);
                // Disables Nagle's algorithm so that small request messages go out without waiting
                // to be combined.
                s.setTcpNoDelay(true);
                m_client = new asysSockBase(s, true, true, 0, m_timeOut);
                if (m_debug) {
                    m_client.setDebug(m_debug);
                }
            }
            catch (Exception ex) {
                m_lastError = ex.getMessage();
                if (m_debug) {
                    ex.printStackTrace();
                }

                return null;
            }
        }

        asysTransact ret = null;

        // The reply is read only after a successful send. A failure at either step drops the
        // connection, so the next call starts on a fresh socket.
        if (m_client.send(in, fIn, snooper)) {
            ret = m_client.receive(fOut, snooper);
            if (ret == null) {
                m_lastError = m_client.m_lastError;
                m_client.Close();
                m_client = null;
            }
        }
        else {
            m_lastError = m_client.m_lastError;
            m_client.Close();
            m_client = null;
        }

        return ret;
    }

    /**
     * Same flow as the ByteArrayOutputStream version, but any OutputStream can receive the
     * returned file data.
     */
    public asysTransact Transact(asysTransact in,
                                 InputStream fIn,
                                 OutputStream fOut,
                                 asysSnooperListenerIF snooper) {
        if (m_client == null) {
            Socket s = null;
            try {
                s = new Socket(m_server, m_port);
                s.setTcpNoDelay(true);
                m_client = new asysSockBase(s, true, true, 0, m_timeOut);
                if (m_debug) {
                    m_client.setDebug(m_debug);
                }
            }
            catch (Exception ex) {
                m_lastError = ex.getMessage();
                if (m_debug) {
                    ex.printStackTrace();
                }

                return null;
            }
        }

        asysTransact ret = null;

        if (m_client.send(in, fIn, snooper)) {
            ret = m_client.receive(fOut, snooper);
            if (ret == null) {
                m_lastError = m_client.m_lastError;
                m_client.Close();
                m_client = null;
            }
        }
        else {
            m_lastError = m_client.m_lastError;
            m_client.Close();
            m_client = null;
        }

        return ret;
    }

}
