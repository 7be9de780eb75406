package com.dormelio.util;

import java.util.Date;

/**
 * Priority queue for scheduling Runnables.
 */
public class TimerQueue
{
	/**
	 * A doubly linked list kept in ascending date order. Entries with equal dates stay in
	 * insertion order.
	 */
	private TimerQueueElement queueHead = null;
	private TimerQueueElement queueTail = null;
	private boolean shutdown = false;

	/** Utility method to manage Dates and longs. */
	private boolean fireNow(long now)
	{
		if (queueHead!=null)
		{
				return queueHead.getDate().getTime() <= now;
		} else
		{
			return false;
		}
	}

	/**
	 * Calculate when the first item in the queue will fire.
	 *
	 * @return the time (in milliseconds) until queueHead should fire
	 */
	public long fireIn(long now)
	{
		// An empty queue waits 999999999 ms, about 11.5 days, or until an addition notifies.
		if (queueHead == null)
			return 999999999;
		else
			return Math.max(0L, queueHead.getDate().getTime() - now);
	}

	/**
	 * Put thread to sleep until when the first item in queue should fire,
	 * then run it.
	 *
	 * @return true if something ran, otherwise returns false
	 */
	public boolean run()
	{
		Runnable event = null;

		Debug.lockEnter(this, "run", null, this);
		synchronized(this)
		{
			// The clock is read again after every wakeup, because a notify, an earlier new head or
			// a spurious wakeup can end the wait early.
			for (long now = System.currentTimeMillis(); !fireNow(now)
					&& !shutdown; now = System.currentTimeMillis())
			{
				try
				{
					wait(fireIn(now));
				}
				catch (InterruptedException ex) 
				{
                    //Interrupted
				}
			}

			// Shutdown clears the head, so nothing is taken.
			if (!shutdown)
			{
				event = queueHead.getRunnable();
				remove();
			}
		}
		Debug.lockLeave(this, "run", null, this);

		if (event != null)
		{
			// Runs outside the lock so the task can add or remove entries. Its exceptions are
			// logged and do not stop the worker.
			try { event.run(); }
			catch (Throwable t) { Debug.exception(this, "run", t, true); }
		}

		return (event != null);
	}

	public void addRunnable(Date date, Object id, Runnable runnable)
	{
		Debug.lockEnter(this, "addRunnable", null, this);
		synchronized(this)
		{
			// Additions after shutdown are ignored.
			if (shutdown) return;

			// An existing entry with the same id is replaced, not duplicated.
			remove(id);		

			// Create element
    		TimerQueueElement element =
    					new TimerQueueElement(date, id, runnable);
    		// If it's empty head' n tail the element.
    		if (queueHead == null)
    		{
    			queueHead = element;
    			queueTail = element;
    		}
    		// Otherwise sort it into the queue.
    		else
    		{
    			// Find out where to put it.
				TimerQueueElement test = queueHead;

				// Search queue until position is found.  The null test
				// stops the iterator from running off the end of the list.
				while (test != null && test.getDate().getTime() <= date.getTime())
				{
					test = test.next();
				}
		
				// Is it at the end of the list?
				if (test == null)
				{
					queueTail.setNext(element);
					element.setPrev(queueTail);
					queueTail = element;
				}
				// It must be in the middle somewhere.
				else
				{
					// Links the element in just before test. It becomes the head if test had no
					// predecessor.
					element.setPrev(test.prev());
					element.setNext(test);
					if (test.prev() != null)
						test.prev().setNext(element);
					else
						queueHead = element;
					test.setPrev(element);
				}
		    }
			// Wakes the worker so it recomputes its wait in case the new element is now the head.
			notify();
		}
		Debug.lockLeave(this, "addRunnable", null, this);
	}

	/** Helper method for removing queueHead */
	public void remove()
	{
		Debug.lockEnter(this, "remove", null, this);
		synchronized (this)
		{
			remove(queueHead);
		}
		Debug.lockLeave(this, "remove", null, this);
	}
	
	// Unlinks the given element from the queue; the caller holds the lock.
	private void remove(TimerQueueElement element)
	{
		if (queueHead == null || element == null)
			return;
			
		if (element.prev() == null)
			queueHead = element.next();
		else
			element.prev().setNext(element.next());

		if (element.next() == null)
			queueTail = element.prev();
		else
			element.next().setPrev(element.prev());

		// Single item list.
		if (queueHead == null)
			queueTail = null;

		// Clears the links so the removed element keeps no references into the list.
		element.setNext(null);
		element.setPrev(null);

		// Wakes the worker so it re-evaluates the new head.
		notify();
	}


	/**
	 * Remove from queue, element with the same UID as id
	 * @param id id of TimerQueueElement to remove
	 */
	public void remove(Object id)
	{
		Debug.lockEnter(this, "remove", null, this);
		synchronized(this)
		{

			TimerQueueElement element = queueHead;
			while (element!=null)
			{
				// Search queue until position is found.
				// An element with a null ID matches no id.
				if (element.getID()!=null && element.getID().equals(id))
				{
					break;
				}
				element = element.next();
			}

			remove(element);
		}
		Debug.lockLeave(this, "remove", null, this);
	}

	/** Helper method for stopping the worker thread. */
	public void shutdown()
	{
		Debug.lockEnter(this, "shutdown", null, this);
		synchronized(this)
		{
			shutdown = true;
			// Pending entries are discarded and never run.
			queueHead = null;
			queueTail = null;
			notify();
		}
		Debug.lockLeave(this, "shutdown", null, this);
	}
}
