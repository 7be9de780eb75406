package com.dormelio.compatibility;

import java.util.TreeMap;

import java.util.Date;

/**
 * Manages a single TimerThread that can execute tasks in series in the order
 * that they are scheduled. Because there is only one timer thread, tasks should
 * finish as soon as possible to ensure that the other tasks are not
 * delayed.
 * 
 * 
 */
public class Timer
{
	/** Thread that this Timer manages. */
	private TimerThread bgThread;
	/** Collection of tasks to run. */
	private TreeMap queue;
	/** Number of milliseconds to wait until the next scheduled task should run. */
	private long timeToStart = 0;
	/** Longest time to wait for the next task. */
	private final long kMaxWait = 5000;

	/**
	 * Creates a Timer managing a thread with the default daemon status.
	 */
	public Timer()
	{
		bgThread = new TimerThread(this);
		queue = new TreeMap(new DateComparator());

		bgThread.start();

		// Spins until the thread has set its running flag, so a schedule call made right after
		// construction does not fail the running check in addToQueue.
		while (!bgThread.getRunning())
		{
			Thread.yield();
		}
	}

	/**
	 * Creates a Timer managing a thread which may be a daemon if so specified
	 * by isDaemon.
	 * 
	 * @param isDaemon
	 *            marks the thread managed by the created Timer instance as a
	 *            daemon if true
	 */
	public Timer(final boolean isDaemon)
	{
		bgThread = new TimerThread(this);
		bgThread.setDaemon(isDaemon);
		queue = new TreeMap(new DateComparator());

		bgThread.start();

		// Same wait as the other constructor, so the thread is running before the constructor
		// returns.
		while (!bgThread.getRunning())
		{
			Thread.yield();
		}
	}

	/**
	 * Stops this Timer from running and purges all existing tasks in the queue.
	 */
	public synchronized void cancel()
	{
		// Clearing the flag and then waking the thread with notifyAll() lets getNextTask see the
		// stop, return null and end the thread.
		bgThread.timerStop();
		queue.clear();
		notifyAll();
	}

	/**
	 * Executes the task once at the time scheduled.
	 * 
	 * @param task
	 *            task to execute.
	 * @param time
	 *            time at which to execute the task. Times in the past will
	 *            execute at once.
	 */
	public void schedule(final TimerTask task, final Date time)
	{
		if (time.getTime() < 0)
		{
			throw new IllegalArgumentException("Specified time is invalid.");
		}
		// A period of -1 marks a one-shot task. A period of 0 passes the checks in the repeating
		// variants and counts as repeating.
		addToQueue(new TimerQueueEntry(task, time, -1, false));
	}

	/**
	 * Executes the task once after the specified delay.
	 * 
	 * @param task
	 *            task to execute.
	 * @param delay
	 *            amount of time in milliseconds to wait before executing the
	 *            task.
	 */
	public void schedule(final TimerTask task, final long delay)
	{
		// The sum is computed before the check, so a delay large enough to overflow gives a
		// negative time and is rejected. For example, Long.MAX_VALUE added to the current time
		// wraps negative.
		final long time = System.currentTimeMillis() + delay;

		if ((delay < 0) || (time < 0))
		{
			throw new IllegalArgumentException("Specified delay is invalid.");
		}
		addToQueue(new TimerQueueEntry(task, new Date(time), -1, false));
	}

	/**
	 * Executes the task once at the time scheduled and repeats based on the
	 * specified period.
	 * 
	 * @param task
	 *            task to execute.
	 * @param time
	 *            time at which to execute the task. Times in the past will
	 *            execute at once.
	 * @param period
	 *            time in milliseconds in between executions of the task.
	 */
	public void schedule(final TimerTask task, final Date time, final long period)
	{
		if ((time.getTime() < 0) || (period < 0))
		{
			throw new IllegalArgumentException("Specified time is invalid.");
		}
		addToQueue(new TimerQueueEntry(task, time, period, false));
	}

	/**
	 * Executes the task once after the specified delay and repeats based on the
	 * specified period.
	 * 
	 * @param task
	 *            task to execute.
	 * @param delay
	 *            amount of time in milliseconds to wait before executing the
	 *            task.
	 * @param period
	 *            time in milliseconds in between executions of the task.
	 */
	public void schedule(final TimerTask task, final long delay, final long period)
	{
		final long time = System.currentTimeMillis() + delay;

		if ((delay < 0) || (time < 0) || (period < 0))
		{
			throw new IllegalArgumentException("Specified delay is invalid.");
		}
		addToQueue(new TimerQueueEntry(task, new Date(time), period, false));
	}

	/**
	 * Executes the task once at the time scheduled and repeats based on the
	 * specified period. Execution time is based on the time when the task was
	 * scheduled and not when the task actually began to run.
	 * 
	 * @param task
	 *            task to execute.
	 * @param time
	 *            time at which to execute the task. Times in the past will
	 *            execute at once.
	 * @param period
	 *            time in milliseconds in between executions of the task.
	 */
	public void scheduleAtFixedRate(final TimerTask task, final Date time, final long period)
	{
		if (time.getTime() < 0 || period < 0)
		{
			throw new IllegalArgumentException("Specified time is invalid.");
		}
		addToQueue(new TimerQueueEntry(task, time, period, true));
	}

	/**
	 * Executes the task once after the specified delay and repeats based on the
	 * specified period. Execution time is based on the time when the task was
	 * scheduled and not when the task actually began to run.
	 * 
	 * @param task
	 *            task to execute.
	 * @param delay
	 *            amount of time in milliseconds to wait before executing the
	 *            task.
	 * @param period
	 *            time in milliseconds in between executions of the task.
	 */
	public void scheduleAtFixedRate(final TimerTask task, final long delay, final long period)
	{
		final long time = System.currentTimeMillis() + delay;

		if (delay < 0 || time < 0 || period < 0)
		{
			throw new IllegalArgumentException("Specified delay is invalid.");
		}
		addToQueue(new TimerQueueEntry(task, new Date(time), period, true));
	}

	/**
	 * Indicates if this Timer is ready to execute tasks.
	 * 
	 * @return true if this Timer is ready to execute tasks, false if not.
	 */
	public boolean isReady()
	{
		return bgThread.getRunning();
	}

	/**
	 * Gets a TimerQueueEntry which may be executed. Will wait to get the next
	 * task if no tasks are ready to execute.
	 * 
	 * @return TimerQueueEntry which may be executed or null if the thread is no
	 *         longer running.
	 * @throws IllegalStateException
	 *             if the current thread is not the thread managed by this
	 *             Timer.
	 */
	public synchronized TimerQueueEntry getNextTask()
	{
		TimerQueueEntry result = null;

		// Only the timer's own thread may take tasks, because it alone runs and reschedules them.
		if (Thread.currentThread() != bgThread)
		{
			throw new IllegalStateException("Current thread is not the timer thread.");
		}

		while (result == null && bgThread.getRunning())
		{
			result = getNextTaskTime();

			if (result == null)
			{
				// wait(0) would block until a notify, so any wait shorter than 1 ms is raised to 1
				// ms.
				if (timeToStart <= 1)
				{
					timeToStart = 1;
				}
				waitForTask(timeToStart);
			}
		}
		return result;
	}

	/**
	 * Waits for a new task to be added to the queue or for maxWait
	 * milliseconds.
	 * 
	 * @param maxWait
	 *            longest time to wait
	 */
	private synchronized void waitForTask(final long maxWait)
	{
		try
		{
			// wait() releases the monitor so addToQueue and cancel can run meanwhile. An interrupt
			// just ends the wait early, and the loop in getNextTask checks again.
			wait(maxWait);
		}
		catch (final InterruptedException e)
		{
		} // intentionally igored
	}

	/**
	 * Returns a TimerQueueEntry if the earliest scheduled task is ready to
	 * execute. Else returns null.
	 * 
	 * @return first TimerQueueEntry or null if there is no task to execute.
	 */
	private synchronized TimerQueueEntry getNextTaskTime()
	{
		if (queue.isEmpty())
		{
			timeToStart = kMaxWait;
			return null;
		}

		final Date key = (Date) queue.firstKey();
		// Negative or small values mean the first task is due. A task at most 1 ms ahead also
		// counts as due.
		timeToStart = key.getTime() - System.currentTimeMillis();

		if (timeToStart <= 1)
		{
			timeToStart = 0;
			return (TimerQueueEntry) queue.remove(key);
		}
		else
		{
			// The wait is capped, so the thread checks again at least every 5000 ms. For example,
			// a task 8000 ms ahead gives a 5000 ms wait and then a 3000 ms wait.
			if (timeToStart > kMaxWait)
			{
				timeToStart = kMaxWait;
			}
			return null;
		}
	}

	/**
	 * Adds a task to the queue to execute.
	 * 
	 * @param taskEntry
	 *            task to add to the queue
	 * @throws IllegalStateException
	 *             if this Timer is not ready to execute the task or if the task
	 *             is already scheduled. Problems that must be fixed by fixing
	 *             the creator of the task.
	 */
	private synchronized void addToQueue(final TimerQueueEntry taskEntry)
	{
		if (bgThread.isAlive() == false)
		{
			throw new IllegalStateException("Timer thread is dead. " + bgThread);
		}
		if (bgThread.getRunning() == false)
		{
			throw new IllegalStateException("Timer thread has been stopped. " + bgThread);
		}
		if (taskEntry.getTask().isEligible() == false)
		{
			throw new IllegalStateException("TimerTask has been cancelled. " + taskEntry.getTask());
		}
		if (taskEntry.getTask().isScheduled() == true)
		{
			throw new IllegalStateException("TimerTask has already been scheduled. " + taskEntry.getTask());
		}

		final Date key = taskEntry.getStartTime();
		// Keys are Dates, and a TreeMap would overwrite entries with equal times, so the time is
		// pushed forward 1 ms until it is unique. The key is the entry's own Date, so this also
		// moves that entry's start time. For example, two tasks for 1000 are stored at 1000 and
		// 1001.
		while (queue.containsKey(key))
		{
			key.setTime(key.getTime() + 1);
		}
		// A notify is needed only if the queue was empty or the new task is now first. Otherwise
		// the current wait already ends no later than needed.
		final boolean wasEmpty = queue.isEmpty();
		boolean isFirst = false;
		if (!wasEmpty)
		{
			isFirst = key.before((Date) queue.firstKey());
		}
		queue.put(key, taskEntry);
		// The flag is set only after the entry is in the queue. It is never cleared, so each task
		// can be scheduled only once.
		taskEntry.getTask().setScheduled();

		// Need to notify the Timer's background thread if the queue was
		// empty or the new task comes first.
		if (wasEmpty || isFirst)
		{
			notifyAll();
		}
	}

	/**
	 * Reschedules the TimerQueueEntry to run again, based on its period.
	 * 
	 * @param taskEntry
	 *            the TimerQueueEntry to reschedule
	 * @throws IllegalStateException
	 *             if the current thread is not the thread managed by this
	 *             Timer.
	 */
	public synchronized void reschedule(final TimerQueueEntry taskEntry)

	{
		if (Thread.currentThread() != bgThread)
		{
			throw new IllegalStateException("Current thread is not the timer thread.");
		}
		// No notify is needed here because only the timer thread itself calls this method.
		final Date key = taskEntry.reschedule();

		while (queue.containsKey(key))
		{
			key.setTime(key.getTime() + 1);
		}
		queue.put(key, taskEntry);
	}
}
