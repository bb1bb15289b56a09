package com.melrelix.util.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * JNDI connection to an LDAP server (Active Directory or another standards
 * conforming server). Holds one directory context bound with the cached
 * (admin) credentials; user logins are checked by a bind of their own.
 * A user id without a domain gets the domain parts of the admin user
 * (pre "DOMAIN\" or post "@domain"); a DN is used as given.
 */
public class jndiConnect {

	private String		m_url = "";
	private String		m_preDomain = "";
	private String		m_postDomain = "";

	private DirContext	m_ctx = null;
	private String		m_cachedUser = null;
	private String		m_cachedPswd = null;

	public jndiConnect(String url, String preDomain, String postDomain) {
		m_url = url;
		m_preDomain = preDomain;
		m_postDomain = postDomain;
	}

	/**
	 * Bind with the given credentials and keep the context for the directory
	 * reads; an open context bound with the same credentials is kept.
	 */
	public synchronized boolean setCachedCredentials(String user, String pswd, StringBuffer err) {
		// The context is reused only when both user and password match exactly. Any difference
		// closes it and binds again.
		if (m_ctx != null && user.equals(m_cachedUser) && pswd.equals(m_cachedPswd)) {
			return true;
		}
		// This is reset before the bind, so a failed bind leaves no context and getDirContext
		// returns null.
		reset();
		try {
			m_ctx = bind(user, pswd);
			m_cachedUser = user;
			m_cachedPswd = pswd;
			return true;
		} catch (Exception x) {
			err.append("JNDI Connect Error (" + x.getMessage() + ")");
		}
		return false;
	}

	/**
	 * Check a user's credentials by binding with them; the cached context stays.
	 */
	public boolean setCredentials(String user, String pswd, StringBuffer err) {
		// an empty password would be an anonymous bind, which proves nothing
		if (pswd == null || pswd.length() == 0) {
			err.append("Invalid password");
			return false;
		}
		try {
			DirContext ctx = bind(user, pswd);
			// Only the success of the bind matters, so the context is closed at once and the
			// cached one is untouched.
			ctx.close();
			return true;
		} catch (Exception x) {
			err.append("JNDI Authentication Error (" + x.getMessage() + ")");
		}
		return false;
	}

	/**
	 * Drop the cached context; the next setCachedCredentials binds again.
	 */
	public synchronized void reset() {
		if (m_ctx != null) {
			try {
				m_ctx.close();
			} catch (Exception x) {
			}
		}
		m_ctx = null;
		m_cachedUser = null;
		m_cachedPswd = null;
	}

	public synchronized DirContext getDirContext() {
		return m_ctx;
	}

	private DirContext bind(String user, String pswd) throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, m_url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, domainUser(user));
		env.put(Context.SECURITY_CREDENTIALS, pswd);
		return new InitialDirContext(env);
	}

	private String domainUser(String user) {
		// A name with '=', '\' or '@' is used as given. Otherwise the pre domain wins when set,
		// for example "jo" gives "CORP\jo". Else the post domain is appended as is, so it must
		// carry its own '@', for example "jo" + "@corp.com".
		if (user.indexOf("=") >= 0 || user.indexOf("\\") >= 0 || user.indexOf("@") >= 0) {
			return user;
		}
		if (m_preDomain.length() > 0) {
			return m_preDomain + "\\" + user;
		}
		return user + m_postDomain;
	}
}
