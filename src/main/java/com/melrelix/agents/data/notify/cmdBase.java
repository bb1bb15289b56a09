/*
 * Base for the notification command handlers. It holds the main environment and provides helpers
 * that turn a defs return code into transaction state and that gate admin work on per-class access
 * tokens in ts.m_auth.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

public class cmdBase
{
	protected main m_env;
	
	public cmdBase( main env ) { m_env = env; }

	// ret: 1 = a db connection is needed, 2 = definition table error, otherwise done
	protected void setDefsResults
	(
		int ret, 
		asysParmResult res, 
		asysTransState ts, 
		StringBuffer err, 
		String access
	)
	{
		// Any code other than NEEDCON and DBERROR counts as success. With a result set, the data
		// and the access filter token are attached; without one, the state just moves to 8.
		if (ret == defs.NEEDCON)
		{
			ts.m_state = 1;
			ts.m_db.m_needPool = m_env.m_dbPool;
		}
		else if (ret == defs.DBERROR)
		{
			ts.m_resRcode = 3;
			ts.m_resReason = 6850;
			ts.m_resDefMsg = "Error accessing the notification definition tables (%1).";
			ts.m_resIns1 = err.toString();
			ts.m_state = 8;
		}
		else
		{
			if (res != null)
			{
				ts.m_resData = res;
				ts.m_auth.addFilterResToken( access );
				ts.m_state = 7;
			}
			else ts.m_state = 8;
		}
	}

	/**
	 * Looks up the channel's admin class through defs and appends it to adminRet, even when the
	 * check fails. Returns true only when a class is found with no error and ts.m_auth already
	 * holds a token at the given level; if the token is missing, it is requested and false is
	 * returned.
	 */
	protected boolean checkChannelAdminLevel
	( 
		asysTransState ts, String channelId, String level, 
		StringBuffer adminRet, StringBuffer err 
	)
	{
		boolean okContinue = false;
		Object con = ts.m_db.getCon( m_env.m_dbPool );
		String adminSClass = m_env.m_defs.getChannelAdminSClass( con, channelId, err );

		adminRet.append( adminSClass );

		if (adminSClass.length() != 0 && err.length() == 0)
		{
			if (ts.m_auth.getAccessToken( adminSClass, level ) == null)
			{
				ts.m_auth.addAccessToken( adminSClass, level );
				ts.m_state = 7;
			}
			else okContinue = true;
		}
		else if (adminSClass.length() == 0 && err.length() > 0)
		{
			setDefsResults( defs.DBERROR, null, ts, err, "" );
		}
		else if (adminSClass.length() == 0 && err.length() == 0)
		{
			// An empty class with no error text is treated as defs needing a connection, not as an
			// unknown channel.
			setDefsResults( defs.NEEDCON, null, ts, err, "" );
		}

		return okContinue;
	}

	/**
	 * Checks a class supplied by the caller with no lookup, as for a create; returns true only if
	 * the token is already held.
	 */
	protected boolean checkChannelAdminLevel
	( 
		asysTransState ts, String classId, 
		String level, StringBuffer err 
	)
	{
		boolean retCode = true;

		if (ts.m_auth.getAccessToken( classId, level ) == null)
		{
			ts.m_auth.addAccessToken( classId, level );
			ts.m_state = 7;
			retCode = false;
		}

		return retCode;
	}

	/**
	 * Same flow as the channel lookup variant, but reads the class from the notification
	 * definition.
	 */
	protected boolean checkNotifyAdminLevel
	( 
		asysTransState ts, String notifyId, String level, 
		StringBuffer adminRet, StringBuffer err 
	)
	{
		boolean okContinue = false;
		Object con = ts.m_db.getCon( m_env.m_dbPool );
		String adminSClass = m_env.m_defs.getNotifyAdminSClass( con, notifyId, err );

		adminRet.append( adminSClass );

		if (adminSClass.length() != 0 && err.length() == 0)
		{
			if (ts.m_auth.getAccessToken( adminSClass, level ) == null)
			{
				ts.m_auth.addAccessToken( adminSClass, level );
				ts.m_state = 7;
			}
			else okContinue = true;
		}
		else if (adminSClass.length() == 0 && err.length() > 0)
		{
			setDefsResults( defs.DBERROR, null, ts, err, "" );
		}
		else if (adminSClass.length() == 0 && err.length() == 0)
		{
			setDefsResults( defs.NEEDCON, null, ts, err, "" );
		}

		return okContinue;
	}

	protected boolean checkNotifyAdminLevel
	( 
		asysTransState ts, String classId, 
		String level, StringBuffer err 
	)
	{
		boolean retCode = true;

		if (ts.m_auth.getAccessToken( classId, level ) == null)
		{
			ts.m_auth.addAccessToken( classId, level );
			ts.m_state = 7;
			retCode = false;
		}

		return retCode;
	}
}
