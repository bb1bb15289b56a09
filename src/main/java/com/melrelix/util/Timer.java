/*
 * A shared timer thread that wakes about once a second, first advancing every registered action's
 * counter and then letting each action decide whether to run. getInstance creates the instance and
 * starts its thread on first use. shutdown sets a flag and notifies the waiting thread so the loop
 * ends without finishing the current wait.
 */
package com.melrelix.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Timer implements Runnable
{
	private boolean shutdown = false;
	private static Timer instance;
	private boolean started = false;
	private Set <TimerAction> actionItems = Collections.newSetFromMap(new ConcurrentHashMap<TimerAction, Boolean>());
	
	
	public static Timer getInstance()
	{
		if (instance == null)
		{
			instance = new Timer();
			instance.startup();
		}
		return instance;
	}

	public void add(TimerAction action)
	{
		this.actionItems.add(action);
	}

	public void startup()
	{
		if (started)
		{
			return;
		}
		Thread threadHolder = new Thread(this, "Timer");
		threadHolder.start();
		started = true;
	}

	public synchronized void shutdown()
	{
		this.shutdown = true;
		this.notify();
	}

	public void run()
	{
		while (!this.shutdown)
		{
			pause();
			if (!this.shutdown)
			{
				// The set is backed by a ConcurrentHashMap, so adding an action while this loop runs
				// does not throw ConcurrentModificationException.
				for(TimerAction item : actionItems)
				{
					item.increaseTimer();		
				}
				for(TimerAction item : actionItems)
				{
					item.process();		
				}
			}
		}
	}

	private synchronized void pause()
	{
		try
		{
			// The flag is checked under the same lock shutdown uses, so a notify is never lost
			// between this check and the wait.
			if (!this.shutdown)
				wait(1000L);
		}
		catch (Exception e)
		{
		}
	}


}
