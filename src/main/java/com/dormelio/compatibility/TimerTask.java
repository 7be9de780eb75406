package com.dormelio.compatibility;

import java.util.Date;

/**
 * Container for a class which runs a specific task for the Timer class.
 * 
 * 
 * @see Timer
 */
public abstract class TimerTask implements Runnable
{
	/** Indicates if this task is eligible to run. */
	private boolean eligible = true;
	/** Indicates if this task has been scheduled to run. */
	private boolean scheduled = false;
	/** Time when this task was last scheduled. */
	private Date lastSched = new Date(0);
	/** Time when the last task was actually executed. */
	private Date lastRun = new Date(0);

	/**
	 * Returns current task status as a string.
	 * 
	 * @return String indicating task status
	 */
	public String toString()
	{
		return (super.toString() + ", eligible=" + eligible + ", scheduled=" + scheduled + ", lastRun=" + lastRun.toString()
				+ ", lastSched=" + lastSched.toString());
	}

	/**
	 * Cancels future execution of this task.
	 * 
	 * @return true if this task was eligible and has been scheduled, false
	 *         otherwise.
	 */
	public boolean cancel()
	{
		// After the first call, eligible is false, so later calls return false. The entry stays
		// queued; the timer thread skips it when it comes up and does not reschedule it.
		final boolean wasEligible = eligible;
		eligible = false;
		return wasEligible && scheduled;
	}

	/**
	 * The set of actions to be taken when running this task. Must be overridden
	 * in a subclass.
	 */
	public abstract void run();

	/**
	 * Returns the base time when this task was scheduled to run. May be
	 * inaccurate for the current execution if this task is being reschedule
	 * using rate scheduling. For accurate scheduling and for fixed delay
	 * scheduling call actualExecutionTime.
	 * 
	 * @return base time when this task was scheduled to run
	 * @see #actualExecutionTime()
	 */
	public long scheduledExecutionTime()
	{
		// Before the first run this is 0, because lastSched starts at the epoch.
		return lastSched.getTime();
	}

	/**
	 * Sets the scheduled start time for this task.
	 * 
	 * @param startTime
	 *            new start time for the next scheduled execution.
	 */
	public void setStartTime(final Date startTime)
	{
		// Only the time value is copied, because the Date passed in is the queue key, which later
		// changes in place.
		lastSched.setTime(startTime.getTime());
	}

	/**
	 * Returns the time when this task was actually run.
	 * 
	 * @return time when this task was last executed
	 */
	public long actualExecutionTime()
	{
		return lastRun.getTime();
	}

	/**
	 * Sets the actual execution time of this task to the current time.
	 */
	public void setActualStartTime()
	{
		// Called just before run(), so a fixed-delay reschedule counts from when the run started,
		// not when it finished.
		lastRun = new Date();
	}

	/**
	 * Indicates if this task is eligible to run.
	 * 
	 * @return true if this task is eligible to be executed, false if it was cancelled.
	 */
	public boolean isEligible()
	{
		return eligible;
	}

	/** Stamps this task as already scheduled. */
	public void setScheduled()
	{
		scheduled = true;
	}

	/**
	 * Indicates if this task has been scheduled.
	 * 
	 * @return true if this task has been scheduled, false if it has not
	 */
	public boolean isScheduled()
	{
		return scheduled;
	}
}
