package com.dormelio.util;

/**
 * Decides when a {@link PriorityQueue} may process its next object, for
 * example to keep to a bandwidth or to replay recorded timing.
 */
public interface PriorityScheduler
{
	/**
	 * Tells how long the next object must still wait.  The queue asks
	 * again when the time is up, or when another object arrives.
	 *
	 * @param priority the priority the object was queued with.
	 * @param obj      the object.
	 *
	 * @return the number of milliseconds to wait; 0 or less to process
	 *     the object now.
	 */
	public long getProcessDelay(int priority, Object obj);

	/**
	 * Tells that an object is about to be processed.
	 *
	 * @param obj the object.
	 */
	public void processingNotify(Object obj);
}
