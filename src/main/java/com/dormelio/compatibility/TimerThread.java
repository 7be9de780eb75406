package com.dormelio.compatibility;

/**
 * Basic thread that runs a Timer and executes the tasks scheduled to run on
 * that timer as necessary.
 *
 *
 */
public class TimerThread extends Thread
{
	/** Timer which is managed by this thread */
	private Timer timer = null;
	/** Indicates if this thread should be running */
	private boolean running = false;

	/**
	 * Creates a Thread to manage a Timer and execute the tasks assigned to
	 * that timer.
	 *
	 * @param taskTimer Timer that this thread will manage
	 */
	public TimerThread(final Timer taskTimer)
	{
		super("HotStart TimerThread");

		timer = taskTimer;
	}

	/** Executes the tasks scheduled on the Timer. */
	public void run()
	{
		TimerQueueEntry curEntry = null;
		TimerTask curTask = null;

		// The Timer constructors wait for this flag before returning.
		running = true;

		while (running)
		{
			curEntry = timer.getNextTask();

			// getNextTask returns null only when running has been cleared, which happens on
			// cancel.
			if (curEntry == null)
			{
				//End this thread.
				running = false;

				continue;
			}

			curTask = curEntry.getTask();
			if ((curTask != null) && (curTask.isEligible() == true))
			{
				// Both times are set before run(), so the task can read them while it runs and
				// reschedule() can use them afterwards.
				curTask.setStartTime(curEntry.getStartTime());
				curTask.setActualStartTime();
				// An exception thrown by run() leaves this loop and ends the thread.
				curTask.run();

				// A task that cancels itself inside run() is not put back in the queue.
				if (curEntry.isRepeating() && curTask.isEligible())
				{
					timer.reschedule(curEntry);
				}
			}
		}
	}

	/** Stops this thread and the associated Timer from running the tasks. */
	public void timerStop()
	{
		running = false;
	}

	/**
	 * Indicates if the tasks scheduled on the Timer are running.
	 *
	 * @return true if timer will run the tasks scheduled to run on that timer,
	 *         false if it will not
	 */
	public boolean getRunning()
	{
		return running;
	}

	/**
	 * Returns thread status as a string.
	 *
	 * @return String indicating thread status
	 */
	public String toString()
	{
		return(super.toString() + ",running=" +  running);
	}
}
