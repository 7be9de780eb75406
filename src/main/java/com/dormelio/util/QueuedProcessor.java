package com.dormelio.util;

/**
 * The work done by a {@link PriorityQueue} on its processing thread.
 * Every object handed to the queue is either processed or discarded.
 */
public interface QueuedProcessor
{
	/**
	 * Processes an object taken from the queue.
	 *
	 * @param data    the object.
	 * @param context the queue the object came from.
	 */
	public void process(Object data, Object context);

	/**
	 * Called when the queue has run out of objects that may be processed
	 * now: it is empty, or (if the queue is so set) the next object is
	 * held back by the queue's scheduler.  Called once each time the queue
	 * becomes idle.
	 */
	public void idle();

	/**
	 * Called for an object that will not be processed, because the queue
	 * was cleared or stopped, or no longer accepts objects.
	 *
	 * @param data the object.
	 */
	public void discard(Object data);
}
