package com.dormelio.util;

/**
 * A {@link PriorityQueue} whose processing thread comes and goes: it can
 * be ended while the queue is idle and is started again by the next
 * object.  The queue can also be closed to new objects without stopping.
 */
public class MTPriorityQueue extends PriorityQueue
{
	/** False while the queue refuses new objects. */
	private volatile boolean enabled = true;

	/**
	 * Creates a queue that processes objects as soon as it can.
	 *
	 * @param name      the name of the queue and of its thread.
	 * @param processor the work to do with each object.
	 */
	public MTPriorityQueue(String name, QueuedProcessor processor)
	{
		super(name, processor);
	}

	protected boolean accepts()
	{
		return enabled && super.accepts();
	}

	/**
	 * Sets whether the queue takes new objects.  Objects offered while it
	 * does not are discarded.
	 */
	public void setEnabled(boolean on)
	{
		enabled = on;
	}

	/**
	 * Tells whether the queue takes new objects.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Stops the queue at once; waiting objects are discarded.
	 */
	public void stop()
	{
		stop(true);
	}

	/**
	 * Ends the processing thread if the queue is idle.
	 *
	 * @return true if no object was waiting or being processed, false if
	 *     the thread goes on.
	 */
	public boolean stopIfIdle()
	{
		return endThreadIfIdle();
	}

	/**
	 * Tells whether the calling thread is the processing thread.
	 */
	public boolean isProcessingThread()
	{
		return onProcessingThread();
	}

	/**
	 * Sets whether the processing thread is a daemon thread, so that it
	 * does not keep the VM running.
	 */
	public void setDaemon(boolean on)
	{
		setDaemonThread(on);
	}

	/**
	 * Tells whether the processing thread is a daemon thread.
	 */
	public boolean isDaemon()
	{
		return isDaemonThread();
	}
}
