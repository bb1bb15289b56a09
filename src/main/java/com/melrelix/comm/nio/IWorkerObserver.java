/*
 * Callbacks a comm worker uses to report session connect, disconnect, received transactions and
 * sends, and to look sessions up by id.
 */
package com.melrelix.comm.nio;

import com.melrelix.base.asysTransact;

public interface IWorkerObserver {
	public void connected(Session session);
	public void disconnected(Session session);
	public void transact(Session session, asysTransact transact);
	public void sent(Session session);
	public Session getSession(Integer sessionId);

}
