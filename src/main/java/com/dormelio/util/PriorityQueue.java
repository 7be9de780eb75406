package com.dormelio.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A queue of objects that are handed, one at a time and in order of
 * priority, to a {@link QueuedProcessor} on a thread of the queue's own.
 * <p>
 * Priorities run from 0 (most urgent) to 4; objects of equal priority are
 * processed in the order they came.  An object that has waited a whole
 * priority increment interval moves up one priority, so that a steady flow
 * of urgent objects cannot starve the others.  A {@link PriorityScheduler}
 * may hold the next object back for a time.
 * <p>
 * The thread is started by the first object.  Every object given to the
 * queue is either processed or, if the queue is cleared, stopped or no
 * longer accepting, handed to the processor's <code>discard</code>.
 */
public class PriorityQueue
{
	/** The number of priorities, 0 to 4. */
	public static final int PRIORITY_COUNT = 5;

	/** The priority of objects queued without one. */
	public static final byte DEFAULT_PRIORITY = 2;

	/** How often the idle task runs while the queue is idle, in milliseconds. */
	private static final long IDLE_TASK_INTERVAL = 1000;

	private static final String[] PRIORITY_NAMES = {
		"highest", "high", "normal", "low", "lowest"
	};

	/** A queued object. */
	private static class Entry
	{
		Object obj;
		/** The priority the object was queued with. */
		byte priority;
		/** When it was queued. */
		long time;

		Entry(Object obj, byte priority, long now)
		{
			this.obj = obj;
			this.priority = priority;
			this.time = now;
		}
	}

	private String name;
	private QueuedProcessor processor;
	private PriorityScheduler scheduler;

	/** Guards the queue state; the processing thread waits on it. */
	private final Object lock = new Object();
	private LinkedList[] levels = new LinkedList[PRIORITY_COUNT];
	private int size = 0;

	/** The processing thread, or null while none runs. */
	private Thread thread = null;
	/** True while the processing thread is busy with an object. */
	private boolean busy = false;
	/** True once the queue was stopped; it then accepts no objects. */
	private boolean stopped = false;
	/** Objects with a priority above this are discarded once stopped. */
	private int drainLevel = PRIORITY_COUNT - 1;

	private ThreadGroup threadGroup = null;
	private int stackSize = 0;
	private int threadPriority = Thread.NORM_PRIORITY;
	private boolean daemon = false;
	private long incrementInterval = 0;
	private boolean idleWhenDelayed = false;
	private Runnable idleTask = null;

	/**
	 * Creates a queue that processes objects as soon as it can.
	 *
	 * @param name      the name of the queue and of its thread.
	 * @param processor the work to do with each object.
	 */
	public PriorityQueue(String name, QueuedProcessor processor)
	{
		this(name, processor, null);
	}

	/**
	 * Creates a queue whose processing is timed by a scheduler.
	 *
	 * @param name      the name of the queue and of its thread.
	 * @param processor the work to do with each object.
	 * @param scheduler decides when the next object may be processed; null
	 *     to process at once.
	 */
	public PriorityQueue(String name, QueuedProcessor processor, PriorityScheduler scheduler)
	{
		this.name = name;
		this.processor = processor;
		this.scheduler = scheduler;
		for (int i = 0; i < levels.length; i++)
			levels[i] = new LinkedList();
	}

	/**
	 * Gets a readable name for a priority.
	 *
	 * @param priority the priority.
	 *
	 * @return the name of the priority, or its number if it is out of
	 *     range.
	 */
	public static String getPriorityName(int priority)
	{
		if (priority < 0 || priority >= PRIORITY_NAMES.length)
			return Integer.toString(priority);
		return PRIORITY_NAMES[priority];
	}

	/**
	 * Queues an object with the default priority.
	 *
	 * @param obj the object.
	 *
	 * @return true if it was queued, false if it was discarded because the
	 *     queue no longer accepts objects.
	 */
	public boolean process(Object obj)
	{
		return process(obj, DEFAULT_PRIORITY);
	}

	/**
	 * Queues an object.  A priority out of range counts as the nearest one
	 * in range.
	 *
	 * @param obj      the object.
	 * @param priority its priority, 0 (most urgent) to 4.
	 *
	 * @return true if it was queued, false if it was discarded because the
	 *     queue no longer accepts objects.
	 */
	public boolean process(Object obj, byte priority)
	{
		synchronized (lock)
		{
			if (accepts())
			{
				if (priority < 0)
					priority = 0;
				if (priority >= PRIORITY_COUNT)
					priority = PRIORITY_COUNT - 1;
				levels[priority].addLast(new Entry(obj, priority, System.currentTimeMillis()));
				size++;
				if (thread == null)
					startThread();
				lock.notifyAll();
				return true;
			}
		}
		discard(obj);
		return false;
	}

	/**
	 * Tells whether the queue takes new objects.  Called with the lock held.
	 */
	protected boolean accepts()
	{
		return !stopped;
	}

	/**
	 * Tells whether no object is waiting.
	 */
	public boolean isEmpty()
	{
		synchronized (lock)
		{
			return size == 0;
		}
	}

	/**
	 * Discards all waiting objects.
	 */
	public void clear()
	{
		List dropped;

		synchronized (lock)
		{
			dropped = removeAbove(-1);
		}
		discardAll(dropped);
	}

	/**
	 * Discards all waiting objects and interrupts the processing thread,
	 * to cut short the work on the current object.
	 */
	public void clearAndInterrupt()
	{
		Thread t;

		synchronized (lock)
		{
			t = thread;
		}
		clear();
		if (t != null)
			t.interrupt();
	}

	/**
	 * Stops the queue without waiting for its thread.
	 *
	 * @param abort true to discard the waiting objects, false to process
	 *     them first.
	 */
	public void stop(boolean abort)
	{
		stop(abort, 0);
	}

	/**
	 * Stops the queue.
	 *
	 * @param abort   true to discard the waiting objects, false to process
	 *     them first.
	 * @param timeout the longest wait, in milliseconds, for the processing
	 *     thread to end; 0 not to wait.
	 */
	public void stop(boolean abort, long timeout)
	{
		stop(abort ? (byte) -1 : (byte) (PRIORITY_COUNT - 1), timeout);
	}

	/**
	 * Stops the queue.  Waiting objects of the given priority and more
	 * urgent are still processed, the others are discarded.  The queue
	 * takes no new objects.
	 *
	 * @param priority the least urgent priority still processed; -1 to
	 *     discard all waiting objects.
	 * @param timeout  the longest wait, in milliseconds, for the processing
	 *     thread to end; 0 not to wait.  The processing thread itself never
	 *     waits.
	 */
	public void stop(byte priority, long timeout)
	{
		Thread t;
		List dropped;

		synchronized (lock)
		{
			stopped = true;
			drainLevel = Math.min(drainLevel, priority);
			dropped = removeAbove(thread == null ? -1 : drainLevel);
			t = thread;
			lock.notifyAll();
		}
		discardAll(dropped);

		if (t != null && timeout > 0 && t != Thread.currentThread())
		{
			try
			{
				t.join(timeout);
			}
			catch (InterruptedException ex)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Sets the stack size of the processing thread, where the VM allows.
	 * Takes effect when the thread is next started.
	 */
	public void setThreadStackSize(int size)
	{
		stackSize = size;
	}

	/**
	 * Sets the thread group of the processing thread; null for the group
	 * of the thread that queues the first object.  Takes effect when the
	 * thread is next started.
	 */
	public void setThreadGroup(ThreadGroup group)
	{
		threadGroup = group;
	}

	/**
	 * Sets the priority of the processing thread.
	 */
	public void setThreadPriority(int priority)
	{
		synchronized (lock)
		{
			threadPriority = priority;
			if (thread != null)
				thread.setPriority(priority);
		}
	}

	/**
	 * Sets the time after which a waiting object moves up one priority;
	 * 0 (the default) to keep priorities as queued.
	 *
	 * @param interval the interval in milliseconds.
	 */
	public void setPriorityIncrementInterval(long interval)
	{
		incrementInterval = interval;
	}

	/**
	 * Sets whether the queue counts as idle while the scheduler holds the
	 * next object back, so that the processor's <code>idle</code> and the
	 * idle task run then too.
	 */
	public void setIdleWhenDelayed(boolean on)
	{
		idleWhenDelayed = on;
	}

	/**
	 * Sets a task that runs on the processing thread while the queue is
	 * idle: when it becomes idle, and then once a second.
	 *
	 * @param task the task, or null for none.
	 */
	public void setIdleTask(Runnable task)
	{
		idleTask = task;
	}

	/**
	 * Tells whether the calling thread is the processing thread.
	 */
	boolean onProcessingThread()
	{
		synchronized (lock)
		{
			return thread != null && thread == Thread.currentThread();
		}
	}

	/**
	 * Sets whether the processing thread is a daemon thread.  Takes effect
	 * when the thread is next started.
	 */
	void setDaemonThread(boolean on)
	{
		daemon = on;
	}

	/**
	 * Tells whether the processing thread is a daemon thread.
	 */
	boolean isDaemonThread()
	{
		return daemon;
	}

	/**
	 * Ends the processing thread if no object is waiting or being
	 * processed.  The next object starts a new thread.
	 *
	 * @return true if the thread was ended or none ran.
	 */
	boolean endThreadIfIdle()
	{
		synchronized (lock)
		{
			if (size > 0 || busy)
				return false;
			thread = null;
			lock.notifyAll();
			return true;
		}
	}

	/**
	 * Starts a processing thread.  Called with the lock held.
	 */
	private void startThread()
	{
		thread = ThreadUtils.getInstance(threadGroup, new Runnable()
		{
			public void run()
			{
				runQueue();
			}
		}, name, threadPriority, stackSize);
		thread.setDaemon(daemon);
		thread.start();
	}

	/**
	 * Removes the waiting objects with a priority above a level.  Called
	 * with the lock held.
	 *
	 * @return the removed objects.
	 */
	private List removeAbove(int level)
	{
		List dropped = new ArrayList();

		for (int i = Math.max(0, level + 1); i < PRIORITY_COUNT; i++)
		{
			for (Iterator it = levels[i].iterator(); it.hasNext(); )
				dropped.add(((Entry) it.next()).obj);
			size -= levels[i].size();
			levels[i].clear();
		}
		return dropped;
	}

	/**
	 * Gets the next object in turn, without removing it: the one of the
	 * most urgent priority, counting one step up for each whole increment
	 * interval it has waited, and of those the one that came first.  Only
	 * the first object of each priority can be next.  Called with the lock
	 * held.
	 */
	private Entry peek(long now)
	{
		Entry best = null;
		long bestLevel = 0;

		for (int i = 0; i < PRIORITY_COUNT; i++)
		{
			if (levels[i].isEmpty())
				continue;

			Entry e = (Entry) levels[i].getFirst();
			long level = e.priority;

			if (incrementInterval > 0)
				level = Math.max(0, level - (now - e.time) / incrementInterval);
			if (best == null || level < bestLevel || (level == bestLevel && e.time < best.time))
			{
				best = e;
				bestLevel = level;
			}
		}
		return best;
	}

	private void discardAll(List objs)
	{
		for (Iterator it = objs.iterator(); it.hasNext(); )
			discard(it.next());
	}

	private void discard(Object obj)
	{
		try
		{
			processor.discard(obj);
		}
		catch (Throwable t)
		{
			Debug.exception(this, "discard", t, true);
		}
	}

	/**
	 * The processing thread.  The processor, scheduler and idle task are
	 * called without the lock held, so they may queue further objects.
	 */
	private void runQueue()
	{
		Thread me = Thread.currentThread();
		boolean idleDone = false;
		long lastIdleTask = 0;

		for (;;)
		{
			Entry next = null;
			Runnable idleCall = null;
			List dropped = null;

			synchronized (lock)
			{
				busy = false;
				if (thread != me)
					return;
				if (stopped)
					dropped = removeAbove(drainLevel);

				long now = System.currentTimeMillis();
				Entry head = peek(now);
				long delay = 0;

				if (head != null && scheduler != null)
					delay = scheduler.getProcessDelay(head.priority, head.obj);

				if (head != null && delay <= 0)
				{
					removeHead(head);
					next = head;
					busy = true;
					idleDone = false;
				}
				else if (head == null || idleWhenDelayed)
				{
					long taskDue = lastIdleTask + IDLE_TASK_INTERVAL;

					if (!idleDone)
					{
						idleDone = true;
						idleCall = IDLE;
					}
					else if (head == null && stopped)
					{
						thread = null;
						lock.notifyAll();
						return;
					}
					else if (idleTask != null && now >= taskDue)
					{
						lastIdleTask = now;
						idleCall = idleTask;
					}
					else if (head == null && idleTask == null)
					{
						waitOnLock(0);
					}
					else
					{
						long wait = (head == null) ? taskDue - now : delay;

						if (idleTask != null)
							wait = Math.min(wait, taskDue - now);
						waitOnLock(Math.max(1, wait));
					}
				}
				else
				{
					waitOnLock(delay);
				}
			}

			if (dropped != null)
				discardAll(dropped);

			try
			{
				if (next != null)
				{
					if (scheduler != null)
						scheduler.processingNotify(next.obj);
					processor.process(next.obj, this);
				}
				else if (idleCall == IDLE)
				{
					processor.idle();
					if (idleTask != null)
					{
						lastIdleTask = System.currentTimeMillis();
						idleTask.run();
					}
				}
				else if (idleCall != null)
				{
					idleCall.run();
				}
			}
			catch (Throwable t)
			{
				Debug.exception(this, "run", t, true, " in queue " + name);
			}
		}
	}

	/** Marks the call of the processor's idle method in the run loop. */
	private static final Runnable IDLE = new Runnable()
	{
		public void run()
		{
		}
	};

	/**
	 * Removes an object from the head of its priority.  Called with the
	 * lock held.
	 */
	private void removeHead(Entry e)
	{
		levels[e.priority].removeFirst();
		size--;
	}

	/**
	 * Waits on the lock for a time or until notified.  An interrupt only
	 * ends the wait.  Called with the lock held.
	 */
	private void waitOnLock(long millis)
	{
		Thread.interrupted();
		try
		{
			lock.wait(millis);
		}
		catch (InterruptedException ex)
		{
			// Re-examine the queue.
		}
	}

	public String toString()
	{
		return "PriorityQueue[" + name + "]";
	}
}
