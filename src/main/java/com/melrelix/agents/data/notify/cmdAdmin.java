/*
 * Routes notification admin transactions by subcommand to handlers that read, create, change and
 * delete channel and notification definitions through m_env.m_defs. Each handler reads named
 * values from the transaction's parameter hashtable and gates the work on the caller's access
 * token for the relevant admin security class, using the cmdBase checks. It then gets a connection
 * from m_env.m_dbPool, calls the defs operation and hands the return code to setDefsResults. A
 * zero return on a write marks the pool for commit, and channel changes other than create also
 * clear that channel's entry in m_env.m_cmdNotify. When a check fails, the handler does no work
 * and leaves whatever state the check set on ts.
 */
package com.melrelix.agents.data.notify;

import com.melrelix.base.asysCmnd;
import com.melrelix.base.asysParmHashtable;
import com.melrelix.base.asysParmResult;
import com.melrelix.base.asysTransState;

public class cmdAdmin extends cmdBase
{
	public cmdAdmin( main env ) { super(env); }

	/**
	 * A subcommand with no matching case falls through the switch and leaves ts unchanged.
	 */
	public void handleTrans( asysTransState ts )
	{
		// Assumes the transaction parameter is an asysParmHashtable; any other type makes the cast
		// throw ClassCastException.
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		switch (p.m_subCmd)
		{
			case asysCmnd.NOTIFY_ADM_GETCHANNELS:
				handleGetChannels( ts );
				break;
			case asysCmnd.NOTIFY_ADM_GETCHANNELATTRS:
				handleGetChannelAttrs( ts );
				break;
			case asysCmnd.NOTIFY_ADM_ADDCHAN:
				handleCreateChannel( ts );
				break;
			case asysCmnd.NOTIFY_ADM_UPDCHAN:
				handleUpdateChannel( ts );
				break;
			case asysCmnd.NOTIFY_ADM_DELCHAN:
				handleDeleteChannel( ts );
				break;
			case asysCmnd.NOTIFY_ADM_ADDCHANATTR:
				handleAddChannelAttr( ts );
				break;
			case asysCmnd.NOTIFY_ADM_REMCHANATTR:
				handleRemChannelAttr( ts );
				break;

			case asysCmnd.NOTIFY_ADM_GETNOTIFYS:
				handleGetNotifys( ts );
				break;
			case asysCmnd.NOTIFY_ADM_GETNOTIFYTOS:
				handleGetNotifyTos( ts );
				break;
			case asysCmnd.NOTIFY_ADM_GETNOTIFYCHANS:
				handleGetNotifyChannels( ts );
				break;
			case asysCmnd.NOTIFY_ADM_ADDNOTIFY:
				handleCreateNotify( ts );
				break;
			case asysCmnd.NOTIFY_ADM_UPDNOTIFY:
				handleUpdateNotify( ts );
				break;
			case asysCmnd.NOTIFY_ADM_DELNOTIFY:
				handleDeleteNotify( ts );
				break;
			case asysCmnd.NOTIFY_ADM_ADDNOTIFYTO:
				handleAddNotifyTo( ts );
				break;
			case asysCmnd.NOTIFY_ADM_REMNOTIFYTO:
				handleRemNotifyTo( ts );
				break;
			case asysCmnd.NOTIFY_ADM_ADDNOTIFYCHAN:
				handleAddNotifyChannel( ts );
				break;
			case asysCmnd.NOTIFY_ADM_REMNOTIFYCHAN:
				handleRemNotifyChannel( ts );
				break;
		}
	}

	/**
	 * Lists every channel without an access check up front; instead, setDefsResults adds
	 * "ADMIN_VIEW" as a filter token to ts.m_auth alongside the result set.
	 */
	private void handleGetChannels( asysTransState ts )
	{
		Object con = ts.m_db.getCon( m_env.m_dbPool );
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();

		// The return code passes through unchanged: NEEDCON makes setDefsResults record the pool
		// as needed, DBERROR sets reason 6850 with err as the insert, and any other value attaches
		// res.
		int ret = m_env.m_defs.getChannelAdminResults( con, res, err );
		setDefsResults( ret, res, ts, err, "ADMIN_VIEW" );
	}

	/**
	 * Requires ADMIN_VIEW on the channel's stored admin class. The attribute rows are returned
	 * with an empty filter token, because access was already checked.
	 */
	private void handleGetChannelAttrs( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();

		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String channelId = p.getValue( "channelid" );
	
		if (checkChannelAdminLevel( ts, channelId, "ADMIN_VIEW", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );
			asysParmResult res = new asysParmResult();

			int ret = m_env.m_defs.getChannelAttrsAdminResult( con, channelId, res, err );
			setDefsResults( ret, res, ts, err, "" );
		}
	}

	/**
	 * The channel does not exist yet, so the four-argument overload checks ADMIN_CREATE against
	 * the admin class named in the request rather than one read from the definitions.
	 */
	private void handleCreateChannel( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String adminSClass = p.getValue( "adminsclass" );

		if (checkChannelAdminLevel( ts, adminSClass, "ADMIN_CREATE", err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.createChannel
			( 
					con, p.getValue( "channelid" ), p.getValue( "descr" ),	p.getValue( "implclass" ),
					p.getValue( "idattr" ), p.getValue( "adminsclass" ), err 
			);
	
			setDefsResults( ret, null, ts, err, "" );
			// Only a zero return marks the pool for commit. A new channel has no cached entry, so
			// none is cleared here.
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * Needs ADMIN_UPDATE on the channel's current class, which the first check also writes into
	 * adminSClass. When the request names another class, it also needs ADMIN_UPDATE on that new
	 * class. Example: stored "OPS" and requested "OPS" skips the second check by short-circuit;
	 * requested "NET" also needs a NET token.
	 */
	private void handleUpdateChannel( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String channelId = p.getValue( "channelid" );

		if (checkChannelAdminLevel( ts, channelId, "ADMIN_UPDATE", adminSClass, err ) &&
			(adminSClass.toString().equals( p.getValue( "adminsclass" ) ) ||
			 checkChannelAdminLevel( ts, p.getValue( "adminsclass" ), "ADMIN_UPDATE", err )))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			// Every field is rewritten from the request, so a caller must send the full channel
			// definition, not just the changed values.
			int ret = m_env.m_defs.updateChannel
			( 
					con, p.getValue( "channelid" ), p.getValue( "descr" ),	p.getValue( "implclass" ),
					p.getValue( "idattr" ), p.getValue( "adminsclass" ), err 
			);
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0)
			{
				// Commit and cache clear happen only together and only on a zero return, so a
				// failed update leaves the cached channel as it was.
				ts.setPoolCommit( m_env.m_dbPool );
				m_env.m_cmdNotify.clearChannelCache( channelId );
			}
		}
	}

	/**
	 * Requires ADMIN_DELETE on the channel's stored class; the cached entry is dropped only after
	 * a successful delete.
	 */
	private void handleDeleteChannel( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String channelId = p.getValue( "channelid" );

		if (checkChannelAdminLevel( ts, channelId, "ADMIN_DELETE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.deleteChannel( con, channelId, err );
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0)
			{
				ts.setPoolCommit( m_env.m_dbPool );
				m_env.m_cmdNotify.clearChannelCache( channelId );
			}
		}
	}

	/**
	 * Attribute changes are gated by ADMIN_UPDATE on the channel's class, the same level as a full
	 * channel update.
	 */
	private void handleAddChannelAttr( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String channelId = p.getValue( "channelid" );

		if (checkChannelAdminLevel( ts, channelId, "ADMIN_UPDATE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.addChannelAttr
			( 
					con, p.getValue( "channelid" ), p.getValue( "attr" ), 
					p.getValue( "value" ), err 
			);
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0)
			{
				ts.setPoolCommit( m_env.m_dbPool );
				// Clearing by channel id drops the cached channel after its attribute set changes.
				m_env.m_cmdNotify.clearChannelCache( channelId );
			}
		}
	}

	/**
	 * Mirrors handleAddChannelAttr, with the same access level and the same commit and cache
	 * steps, but passes no value.
	 */
	private void handleRemChannelAttr( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String channelId = p.getValue( "channelid" );

		if (checkChannelAdminLevel( ts, channelId, "ADMIN_UPDATE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.removeChannelAttr
			( 
					con, p.getValue( "channelid" ), p.getValue( "attr" ), err 
			);
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0)
			{
				ts.setPoolCommit( m_env.m_dbPool );
				m_env.m_cmdNotify.clearChannelCache( channelId );
			}
		}
	}

	/**
	 * Lists every notification, with no up-front check; the "ADMIN_VIEW" filter token is attached
	 * with the results, as for channels.
	 */
	private void handleGetNotifys( asysTransState ts )
	{
		Object con = ts.m_db.getCon( m_env.m_dbPool );
		asysParmResult res = new asysParmResult();
		StringBuffer err = new StringBuffer();

		int ret = m_env.m_defs.getNotifyAdminResults( con, res, err );
		setDefsResults( ret, res, ts, err, "ADMIN_VIEW" );
	}

	/**
	 * Requires ADMIN_VIEW on the notification's stored admin class before listing its
	 * destinations.
	 */
	private void handleGetNotifyTos( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();

		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );
	
		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_VIEW", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );
			asysParmResult res = new asysParmResult();

			int ret = m_env.m_defs.getNotifyToAdminResult( con, notifyId, res, err );
			setDefsResults( ret, res, ts, err, "" );
		}
	}

	/**
	 * Same gate as handleGetNotifyTos, but lists the channels linked to the notification.
	 */
	private void handleGetNotifyChannels( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();

		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );
	
		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_VIEW", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );
			asysParmResult res = new asysParmResult();

			int ret = m_env.m_defs.getNotifyChannelAdminResult( con, notifyId, res, err );
			setDefsResults( ret, res, ts, err, "" );
		}
	}

	/**
	 * Like channel creation, ADMIN_CREATE is checked against the class given in the request, since
	 * no stored notification exists yet.
	 */
	private void handleCreateNotify( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String adminSClass = p.getValue( "adminsclass" );

		if (checkNotifyAdminLevel( ts, adminSClass, "ADMIN_CREATE", err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			// Integer.parseInt throws NumberFormatException when any of the four numeric fields is
			// absent or not a decimal integer. For example, "3" for repeatcnt becomes 3, while
			// "3x" throws before defs is called.
			int ret = m_env.m_defs.createNotify
			( con, p.getValue( "notifyid" ), p.getValue( "descr" ), p.getValue( "comp" ),
				p.getValue( "subject" ), p.getValue( "body" ),
				p.getValue( "adminsclass" ), Integer.parseInt( p.getValue( "repeatcnt" ) ),
				Integer.parseInt( p.getValue( "repeatint" ) ),
				Integer.parseInt( p.getValue( "historyflg" ) ),
				Integer.parseInt( p.getValue( "errorflg" ) ), err
			);

			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * Uses the same two-class rule as handleUpdateChannel: ADMIN_UPDATE on the stored class, and
	 * also on the requested class when the two differ.
	 */
	private void handleUpdateNotify( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );

		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_UPDATE", adminSClass, err ) &&
			(adminSClass.toString().equals( p.getValue( "adminsclass" ) ) ||
			 checkNotifyAdminLevel( ts, p.getValue( "adminsclass" ), "ADMIN_UPDATE", err )))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.updateNotify
			( con, p.getValue( "notifyid" ), p.getValue( "descr" ), p.getValue( "comp" ),
				p.getValue( "subject" ), p.getValue( "body" ),
				p.getValue( "adminsclass" ), Integer.parseInt( p.getValue( "repeatcnt" ) ),
				Integer.parseInt( p.getValue( "repeatint" ) ),
				Integer.parseInt( p.getValue( "historyflg" ) ),
				Integer.parseInt( p.getValue( "errorflg" ) ), err
			);
	
			setDefsResults( ret, null, ts, err, "" );
			// Notification changes commit on a zero return but clear no cache; only channel
			// changes touch m_cmdNotify.
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * Requires ADMIN_DELETE on the notification's stored class.
	 */
	private void handleDeleteNotify( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );

		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_DELETE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.deleteNotify( con, notifyId, err );
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * A destination is given as dest plus type. Adding one counts as an update of the
	 * notification, so it needs ADMIN_UPDATE.
	 */
	private void handleAddNotifyTo( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );

		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_UPDATE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = 
				m_env.m_defs.addNotifyTo
				( 
					con, p.getValue( "notifyid" ), p.getValue( "dest" ), 
					p.getValue( "type" ), err 
				);
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * Removal takes the same dest and type pair as handleAddNotifyTo, under the same access level.
	 */
	private void handleRemNotifyTo( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );

		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_UPDATE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret =
				m_env.m_defs.removeNotifyTo
				( 
					con, p.getValue( "notifyid" ), p.getValue( "dest" ), 
					p.getValue( "type" ), err 
				);
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * Access is checked against the notification's admin class only; the channel id is passed
	 * straight to defs.
	 */
	private void handleAddNotifyChannel( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );

		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_UPDATE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.addNotifyChannel( con, p.getValue( "notifyid" ), p.getValue( "channelid" ), err );

			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}

	/**
	 * Unlinks a channel under the same ADMIN_UPDATE check on the notification's class as
	 * handleAddNotifyChannel.
	 */
	private void handleRemNotifyChannel( asysTransState ts )
	{
		StringBuffer err = new StringBuffer();
		StringBuffer adminSClass = new StringBuffer();
		asysParmHashtable p = (asysParmHashtable)ts.m_trans.m_parm;

		String notifyId = p.getValue( "notifyid" );

		if (checkNotifyAdminLevel( ts, notifyId, "ADMIN_UPDATE", adminSClass, err ))
		{
			Object con = ts.m_db.getCon( m_env.m_dbPool );

			int ret = m_env.m_defs.removeNotifyChannel( con, p.getValue( "notifyid" ), p.getValue( "channelid" ), err );
	
			setDefsResults( ret, null, ts, err, "" );
			if (ret == 0) ts.setPoolCommit( m_env.m_dbPool );
		}
	}
}
