/*
 * An action that registers itself with a Timer when constructed. Each tick increments its counter,
 * and process runs work and resets the counter to zero once the counter exceeds repeatTime. A
 * repeatTime of 0 never runs. The counter starts at 86400, so with repeatTime 60 the first tick
 * gives 86401 and the action runs at once.
 */
package com.melrelix.util;

public abstract class TimerAction implements Runnable
{

	public void setActionName(String actionName)
	{
		this.actionName = actionName;
	}

	private int timer = 60 * 24 * 60;
	private int repeatTime;
	protected String actionName;

	protected abstract void work();

	@Override
	public void run()
	{
		this.work();
	}

	public TimerAction(Timer timer, int repeatTime)
	{
		this.repeatTime = repeatTime;
		timer.add(this);
	}

	public int getTimer()
	{
		return timer;
	}

	public void setTimer(int timer)
	{
		this.timer = timer;
	}

	public void increaseTimer()
	{
		this.timer++;
	}

	public void process()
	{
		if (repeatTime != 0 && this.timer > this.repeatTime)
		{
			this.timer = 0;
			try
			{
				this.run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
