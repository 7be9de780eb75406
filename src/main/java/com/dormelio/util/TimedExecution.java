package com.dormelio.util;

import java.util.Date;

/**
 * Class for delivering scheduled Runnables at specific times in the future. 
 */
 public class TimedExecution implements Runnable
{
	private TimerQueue timerQueue = new TimerQueue();
	private Thread timerThread = null;
	
	/**
	 * Removes the Runnable tied to the UID given
	 */
	public void removeRunnable(Object UID)
	{
		timerQueue.remove(UID);
	}
	
	/**
	 * Add Runnable to be executed at deliverTime
	 *
	 * @param deliverTime A Date object for when the Runnable is to be executed.
	 * @param UID An Object to be tied to this Runnable so that it is
	 * replaced when a new Runnable is added with the same Object before it
	 * is run.
	 * @param runnable A Runnable to be executed at time deliverTime.
	 */
	public void addRunnable(Date deliverTime, Object UID, Runnable runnable)
	{
		// The worker thread is started lazily on the first addition.
		threadCheck();

		try
		{	
			timerQueue.addRunnable(deliverTime, UID, runnable);
		} catch (Exception e) {
		  // Failures while adding are logged and not passed to the caller.
		  Debug.exception(this, "addRunnable", e, true);
		}
	}
		
	/**
	 * Run queued Runnables until the queue is shut down.
	 */
	public void run()
	{
		TimerQueue myQueue = timerQueue;

		// The loop ends once the queue reports that nothing ran, as happens after shutdown.
		while (myQueue.run()) {}
	}
	
	private void threadCheck()
	{
		// The unlocked read is a fast path. The null check is repeated under the lock so only one
		// worker is ever started.
		Thread thread = timerThread;

		if (thread!=null) return;
		
		Debug.lockEnter(this, "threadCheck", null, this);
		synchronized (this)
		{
			if (timerThread==null)
			{
				timerThread = new WorkerThread(this, "TimedExecution");
				// A daemon, so pending timers do not keep the VM alive.
				timerThread.setDaemon(true);
				timerThread.start();
			}
		}
		Debug.lockLeave(this, "threadCheck", null, this);
	}
	
	/**
	 *	Tell Worker thread to exit
	 */
	public void shutdown()
	{
		timerQueue.shutdown();
	}
}
