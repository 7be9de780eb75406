package com.dormelio.compatibility;

import java.util.Date;

/**
 * Container for storing task execution time information.
 * 
 * 
 * @see Timer
 */

public class TimerQueueEntry
{
	/** Next Date to schedule the task to run. */
	private Date nextScheduledTime;
	/** Time in milliseconds between scheduled runs of the task. */
	private long period;
	/**
	 * Indicates if the task should be rescheduled based on the scheduled time
	 * (true) or the actual time (false).
	 */
	private boolean fixedRate;
	/** Task to be run. */
	private TimerTask task;

	/**
	 * Creates a new TimerQueueEntry to store task execution info.
	 * 
	 * @param toRun
	 *            task to run
	 * @param scheduledTime
	 *            initial date to schedule the task to run
	 * @param rptPeriod
	 *            time in milliseconds between scheduled runs. -1 means
	 *            non-repeating.
	 * @param isFixedRate
	 *            indicates if rescheduling will be based on scheduled (true)
	 *            or actual (false) execution
	 */
	public TimerQueueEntry(final TimerTask toRun, final Date scheduledTime, final long rptPeriod, final boolean isFixedRate)
	{
		task = toRun;
		// The time is copied, because the queue shifts this Date when keys collide and
		// reschedule() changes it in place. The caller's Date stays unchanged.
		nextScheduledTime = new Date(scheduledTime.getTime());
		period = rptPeriod;
		fixedRate = isFixedRate;
	}

	/**
	 * Returns the task to be run.
	 * 
	 * @return task to be run
	 */
	public TimerTask getTask()
	{
		return task;
	}

	/**
	 * Returns the Date for the next scheduled run, which is equivalent to the
	 * time when the task was scheduled to run.
	 * 
	 * @return Date to schedule the task
	 */
	public Date getStartTime()
	{
		// This returns the internal Date itself, which Timer uses directly as the queue key.
		return nextScheduledTime;
	}

	/**
	 * Indicates if the task is scheduled to repeat.
	 * 
	 * @return true if the task is scheduled to repeat, false if it is not
	 */
	public boolean isRepeating()
	{
		// Any period of 0 or more repeats; only a negative period, -1 by convention, is one-shot.
		if (period >= 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the time in milliseconds between runs of this task.
	 * 
	 * @return number of milliseconds in between runs of this task. If -1
	 *         nonrepeating.
	 */
	public long getPeriod()
	{
		return period;
	}

	/**
	 * Returns the new scheduled time for this task.
	 * 
	 * @return new scheduled time
	 */
	public Date reschedule()
	{
		if (fixedRate)
		{
			// Fixed rate counts from the scheduled time and fixed delay counts from the actual
			// start. For example, with period 500, a run scheduled for 1000 that starts at 1200 is
			// next due at 1500 with fixed rate and at 1700 with fixed delay.
			nextScheduledTime.setTime(task.scheduledExecutionTime() + period);
		}
		else
		{
			nextScheduledTime.setTime(task.actualExecutionTime() + period);
		}
		// The same Date object is changed and returned, so the queue key is always the entry's own
		// start time.
		return nextScheduledTime;
	}
}
