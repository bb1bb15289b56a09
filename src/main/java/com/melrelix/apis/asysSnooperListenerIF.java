/*
 * Listener callback that receives each asysSnooperEvent through snooperChanged.
 */
package com.melrelix.apis;

import java.util.EventListener;

public interface asysSnooperListenerIF extends EventListener
{
	public abstract void snooperChanged(asysSnooperEvent ev);
}
