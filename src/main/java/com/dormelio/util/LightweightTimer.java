package com.dormelio.util;

/**
 * This class provides the functionality of classes such as {@link java.util.Timer}, but with much
 * lower overhead.  The intent is to avoid creating a new thread for most events, and to eliminate
 * the performance cost of significant object creation.
 * <p>
 * Each timer instance is associated with a thread pool (invisible to the user of course), or
 * optionally with the Swing UI thread.  These threads {@link Runnable#run()} the timer task as in
 * other packages, except that the timer task is never executed in the timer queue thread.  This
 * last detail helps to ensure speedy processing of timers.
 * </p>
 */
public class LightweightTimer
{
    /**
     * Indicates that a {@link LightweightTimer} always hands its task to a worker thread, creating
     * a new one if none is idle; the task is never put in the pending queue.
     */
    public static final byte CONTEXT_WORKER_STRICT = 0;

    /**
     * Indicates that a {@link LightweightTimer} uses the worker thread pool, queueing the task when
     * all pooled workers are busy.  New threads are created when the pending queue is full.
     */
    public static final byte CONTEXT_WORKER = 1;

    /**
     * Indicates that a {@link LightweightTimer} uses the Swing UI thread.
     */
    public static final byte CONTEXT_SWING = 2;

    /**
     * The number of heap slots added each time the timer heap grows.
     */
    public static final int SIZE_INCREMENT = 16;

    /**
     * The number of milliseconds that an unnecessary thread will remain alive.
     */
    public static final long WORKER_TIMEOUT = 10L * 60L * 1000L;

    /**
     * There will be exactly one of these (per class loader).  It holds the "worker" threads and a
     * queue for pending requests.
     * <p>
     * These threads {@link Runnable#run()} the timer task as in other packages, except that the
     * timer task is never executed in the timer queue thread.  This last detail helps to ensure
     * speedy processing of timers.
     * </p>
     */
    private static class Pool
    {
        /**
         * Idle workers available for reuse.
         */
        private Worker[] pool = new Worker[4];

        /**
         * Array of pending task slots.
         */
        private Runnable[] pending = new Runnable[64];

        /**
         * Live thread count.
         */
        private int nLive = 0;

        /**
         * Number of idle workers in the pool.
         */
        private int nWorkers = 0;

        /**
         * Number of items in the pending task list.
         */
        private int nPending = 0;

        /**
         * Index of the head of the pending task queue.
         */
        private int pendingHead = 0;

        /**
         * Index of the tail of the pending task queue.
         */
        private int pendingTail = 0;

        /**
         * Takes work from the user and executes it using an available worker.
         *
         * @param r the work itself.
         * @param strict if set, the work is never queued; a new worker is created if none is idle.
         */
        synchronized void execute(Runnable r, boolean strict)
        {
            // Order of preference: reuse an idle worker, otherwise start a new one, otherwise
            // queue the task.
            Worker w = null;

            if (nWorkers != 0)
            {
                // Find worker and decrement worker count.

                for (int i = 0; i < pool.length; i++)
                {
                    if (pool[i] != null)
                    {
                        w = pool[i];
                        pool[i] = null;
                        nWorkers--;
                        break;
                    }
                }
            }
            else if (strict || (nLive < pool.length))
            {
                // No idle worker; start a new one.

                nLive++;
                // In non-strict mode new threads start only while fewer than pool.length (4) are
                // alive. Strict mode always starts one.
                w = new Worker(this);
                w.start();
            }
            else
            {
                // All workers are busy and enough are alive.
                // Add to the pending runnable list.

                if (queueWork(r))
                {
                    return;
                }

                // Queue is full: run the oldest pending task on a new
                // worker and queue this one in its place.

                Runnable oldest = getWork();
                // getWork has just freed a slot, so this queueWork always succeeds. The queue
                // stays full and keeps FIFO order, while the oldest task runs on the new worker.
                queueWork(r);
                r = oldest;
                nLive++;
                w = new Worker(this);
                w.start();
            }

            // A freshly started worker may not be waiting yet. Worker.run checks run under the
            // same monitor before it waits, so the hand-off cannot be lost.
            w.execute(r);
        }


        /**
         * Tries to return a worker to the idle pool.  If the pool is full, the worker is counted
         * as no longer live and false is returned.
         */
        synchronized boolean enqueue(Worker w)
        {
            // Work queued while this worker was finishing is handed straight back to it.
            if (nPending != 0)
            {
                w.execute(getWork());
                return true;
            }

            // When the idle pool is full, the worker is counted as gone here because it exits
            // after false is returned.
            if (nWorkers == pool.length)
            {
                nLive--;
                return false; // Queue is full
            }

            for (int i = 0; i < pool.length; i++)
            {
                if (pool[i] == null)
                {
                    pool[i] = w;
                    nWorkers++;
                    return true;
                }
            }

            return false;
        }


        /**
         * Removes a worker from the pool. This is done when the worker timeout period has elapsed.
         */
        synchronized boolean dequeue(Worker w)
        {
            // Returns false when execute has already taken this worker out of the pool to hand it
            // work.
            for (int i = 0; i < pool.length; i++)
            {
                if (pool[i] == w)
                {
                    pool[i] = null;
                    nWorkers--;
                    nLive--;
                    return true;
                }
            }

            return false;
        }


        /**
         * Adds pending work to the queue.
         */
        synchronized boolean queueWork(Runnable r)
        {
            // nPending tells full from empty, because head == tail in both cases.
            if (nPending == pending.length)
            {
                return false;
            }

            pending[pendingTail++] = r;

            if (pendingTail == pending.length)
            {
                pendingTail = 0;
            }

            nPending++;
            return true;
        }


        /**
         * Obtains a task from the queue.
         */
        synchronized Runnable getWork()
        {
            Runnable r = null;

            if (nPending == 0)
            {
                return null;
            }

            r = pending[pendingHead];
            // The slot is cleared so the queue keeps no reference to a finished task.
            pending[pendingHead] = null;
            pendingHead++;

            if (pendingHead == pending.length)
            {
                pendingHead = 0;
            }

            nPending--;
            return r;
        }

    }

    /**
     * Instance of the worker thread pool.
     */
    public static final Pool pool = new Pool();

    /**
     * There will be at least one, and possibly more, of these in each class loader.  These threads
     * {@link Runnable#run()} the timer task as in other packages, except that the timer task is
     * never executed in the timer queue thread.  This last detail helps to ensure speedy processing
     * of timers.
     */
    private static class Worker extends WorkerThread
    {
        private Pool pool = null;
        private Runnable run = null;

        /**
         * Constructs a new worker within the given pool.
         *
         * @param owner the owning pool
         */
        public Worker(Pool owner)
        {
            super("Lightweight Timer Worker", Thread.NORM_PRIORITY);

            if (UtilDebug.TIMERS.show())
            {
                Debug.message(this, "<init>", "Created worker thread " + System.identityHashCode(this));
            }

            // Daemon status means idle workers never keep the JVM alive.
            setDaemon(true);
            pool = owner;
        }

        /**
         * The worker thread code.
         */
        public void run()
        {
            do
            {
                // Keep running until idle too long or the pool is full.

                long timeout = System.currentTimeMillis() + WORKER_TIMEOUT;
                long now = 0L;
                long delay = 0L;

                synchronized (this)
                {
                    // The loop guards against spurious and early wakeups. The deadline is fixed
                    // when idling starts, 600000 ms later, and each pass waits only for what
                    // remains of it.
                    for (now = System.currentTimeMillis(); (run == null) && (now < timeout); now = System.currentTimeMillis())
                    {
                        // Wait for either the idle timeout to expire, or
                        // a new job to arrive.

                        delay = timeout - now;

                        try
                        {
                            wait(delay);
                        }
                        catch (InterruptedException ignored)
                        {
                            // Ignore...
                        }
                    }
                }

                // A timed-out worker leaves only if it can still remove itself from the idle pool.
                if (run == null)
                {
                    // We had no work when we timed out. Shut down if
                    // still in the idle pool.

                    if (pool.dequeue(this))
                    {
                        if (UtilDebug.TIMERS.show())
                        {
                            Debug.message(this, "run", "Worker thread " + System.identityHashCode(this) + " shutting down on timeout.");
                        }

                        break;
                    }

                    // Not in the idle pool: someone has taken this
                    // worker and is about to hand it work, so wait again.

                    continue;
                }

                do
                {
                    if (UtilDebug.TIMERS.show())
                    {
                        Debug.message(this, "run", "Worker thread " + System.identityHashCode(this) + " executing runnable " + run.getClass().toString());
                    }

                    // Never make the worker terminate due to an
                    // exception from a runnable.

                    try
                    {
                        // The runnable's exceptions are logged so that one failing task cannot end
                        // a pooled thread.
                        run.run();
                    }
                    catch (Throwable ignored)
                    {
                        Debug.exception(this, "run", ignored, true);
                    }

                    // Queued tasks are drained here, which is how pending work gets done once
                    // every worker is busy.
                    this.run = pool.getWork();
                }

                while (run != null);

                // Return to pool ... if there is room.

                if (pool.enqueue(this))
                {
                    if (UtilDebug.TIMERS.show())
                    {
                        Debug.message(this, "run", "Worker thread " + System.identityHashCode(this) + " returned to pool.");
                    }

                    // Back in the idle pool, the outer loop starts a fresh idle timeout.
                    continue;
                }

                if (UtilDebug.TIMERS.show())
                {
                    Debug.message(this, "run", "Worker thread " + System.identityHashCode(this) + " shutting down on queue full.");
                }

                break;
            }
            while (true);
        }

        /**
         * Executes a new task on this thread.
         */
        public void execute(Runnable r)
        {
            synchronized (this)
            {
                // The task is assigned under the monitor that run() waits on, and notify wakes the
                // single waiter.
                run = r;
                notify();
            }
        }
    }

    /**
     * There is exactly one of these in each class loader.  It is also a Runnable, which is the code
     * for the thread.  This thread cannot {@link Runnable#run()} timer tasks in any context, it is
     * only for scheduling.
     */
    private static class Queue implements Runnable
    {
        /**
         * The queue thread only dispatches tasks and never runs timer targets.
         */
        private Thread thread = new WorkerThread(this, "Lightweight Timer Queue", Thread.NORM_PRIORITY + 1);
        private Object heapLock = new Object();
        private LightweightTimer[] heap = new LightweightTimer[SIZE_INCREMENT];
        private int heapSize = 0;
        private boolean dumpQueue = false;

        /**
         * Constructs a new queue instance.
         */
        private Queue()
        {
            // Daemon status means the timer queue never keeps the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }


        /**
         * Waits until the earliest timer is due, removes it from the heap and returns it.
         */
        LightweightTimer getNextTask()
        {
            LightweightTimer task = null;

            Debug.lockEnter(this, "getNextTask", "heapLock", heapLock);

            synchronized (heapLock)
            {
                for (;;)
                {
                    if (dumpQueue)
                    {
                        for (int i = 0; i < heapSize; i++)
                        {
                            Debug.message(this, "run", heap[i].toString());
                        }

                        dumpQueue = false;
                    }

                    if (heapSize == 0)
                    {
                        // An empty list. Wait until something is added.

                        try
                        {
                            // scheduleTask notifies whenever a task lands at index 0, and in an
                            // empty heap every new task does.
                            heapLock.wait();
                        }
                        catch (InterruptedException ignored)
                        {
                            // Ignore...
                        }
                    }
                    else
                    {
                        // The list is not empty.

                        long now = System.currentTimeMillis();

                        // heap is a binary min-heap ordered on getRunTime(), so heap[0] is always
                        // the earliest timer.
                        task = heap[0];

                        long delay = task.getRunTime() - now;

                        // A negative delay means the timer is overdue, and it runs immediately.
                        if (delay <= 0)
                        {
                            // We have a task to run. Move the last one
                            // to the top and push it down.

                            if (heapSize > 1)
                            {
                                // Standard min removal: the last entry moves to the root and sinks
                                // to its place.
                                heap[0] = heap[--heapSize];
                                heap[0].setHeapIndex(0);
                                heapPushDown(0);
                            }
                            else
                            {
                                heapSize = 0;
                            }

                            // The vacated slot is cleared. When only one task was present, this
                            // clears heap[0].
                            heap[heapSize] = null;
                            // An index of -1 marks the timer as out of the heap.
                            task.setHeapIndex(-1);
                            break;
                        }

                        // Have to wait until something
                        // changes or the time has arrived.

                        task = null;

                        try
                        {
                            // The wait is cut short by notify when the front of the heap changes
                            // or a dump is requested, and the loop then recomputes the delay.
                            heapLock.wait(delay);
                        }
                        catch (InterruptedException ignored)
                        {
                            // Ignore...
                        }

                    }
                }
            }

            Debug.lockLeave(this, "getNextTask", "heapLock", heapLock);

            return task;
        }

        /**
         * Requests that the queue thread dump the scheduled timers to the trace stream when it
         * next wakes up.
         */
        void dump()
        {
            synchronized (heapLock)
            {
                dumpQueue = true;
                heapLock.notify();
            }
        }


        /**
         * Adds a task to the task heap.  If the task is already scheduled, it is removed first.
         *
         * @param t the task to schedule.
         */
        void scheduleTask(LightweightTimer t)
        {
            Debug.lockEnter(this, "scheduleTask", "heapLock", heapLock);

            synchronized (heapLock)
            {
                // A repeating timer reports scheduled even while out of the heap. cancelTask has
                // no effect on it then, because its index is -1.
                if (t.isScheduled())
                {
                    cancelTask(t);
                }

                // The heap grows in steps of SIZE_INCREMENT: 16, 32, 48 and so on. It never
                // shrinks.
                if (heap.length == heapSize)
                {
                    // No room. Need to make more.

                    LightweightTimer[] reheap = new LightweightTimer[heap.length + SIZE_INCREMENT];

                    System.arraycopy(heap, 0, reheap, 0, heapSize);
                    heap = reheap;
                }

                // Append, then push up as needed.

                heap[heapSize] = t;
                t.setHeapIndex(heapSize);
                // heapPushUp reads only indexes below i, so it can run before heapSize is
                // incremented.
                heapPushUp(heapSize);
                heapSize++;

                // The notify is needed only when the new timer became the earliest. Otherwise the
                // queue thread's current wait deadline is still correct.
                if (t.getHeapIndex() == 0)
                {
                    heapLock.notify();
                }
            }

            Debug.lockLeave(this, "scheduleTask", "heapLock", heapLock);
        }


        /**
         * Cancels a task in the task heap.
         *
         * @param t the task to cancel
         * @return  true if the task is removed by this method, otherwise false
         */
        boolean cancelTask(LightweightTimer t)
        {
            boolean cancelled = false;

            Debug.lockEnter(this, "cancelTask", "heapLock", heapLock);

            synchronized (heapLock)
            {
                if (t.getHeapIndex() >= 0)
                {
                    // The task is in the list somewhere. Move the last
                    // item to this position if need be, and then push down
                    // or up as the case dictates.

                    int last = --heapSize;
                    int curr = t.getHeapIndex();

                    // When t is the last entry, it is simply dropped and nothing needs to move.
                    if (last > curr)
                    {
                        LightweightTimer moved = heap[last];

                        heap[curr] = moved;
                        heap[curr].setHeapIndex(curr);
                        // The moved entry may belong lower or higher in the heap. At most one of
                        // these two calls actually moves it.
                        heapPushDown(curr);
                        heapPushUp(curr);

                        if ((curr == 0) || (moved.getHeapIndex() == 0))
                        {
                            // The front of the queue changed; make sure
                            // that the removal thread wakes up for it.

                            heapLock.notify();
                        }
                    }

                    heap[last] = null;
                    t.setHeapIndex(-1);
                    cancelled = true;
                }
            }

            Debug.lockLeave(this, "cancelTask", "heapLock", heapLock);

            return cancelled;
        }


        /**
         * Recursively exchanges a timer with the child that is closest in time.  This is used by
         * {@link #getNextTask} and {@link #cancelTask}.
         */
        void heapPushDown(int i)
        {
            // Children of i sit at 2i+1 and 2i+2. For example, i = 3 has children 7 and 8.
            int l = i + i + 1;
            int r = l + 1;
            int min = i;

            if (l < heapSize)
            {
                if (heap[l].getRunTime() < heap[min].getRunTime())
                {
                    min = l;
                }
            }

            if (r < heapSize)
            {
                if (heap[r].getRunTime() < heap[min].getRunTime())
                {
                    min = r;
                }
            }

            if (min != i)
            {
                LightweightTimer t = heap[i];

                heap[i] = heap[min];
                heap[min] = t;
                heap[i].setHeapIndex(i);
                heap[min].setHeapIndex(min);
                heapPushDown(min);
            }
        }


        /**
         * Restores heap order upward. The parent of i is (i-1)/2, so both 7 and 8 go to 3. Equal
         * run times are not swapped.
         */
        void heapPushUp(int i)
        {
            if (i == 0) // We're at the top - can't do anything else.
            {
                return;
            }

            int p = (i - 1) / 2;

            if (heap[p].getRunTime() > heap[i].getRunTime())
            {
                // We're higher priority - swap and push up.

                LightweightTimer t = heap[p];

                heap[p] = heap[i];
                heap[i] = t;
                heap[p].setHeapIndex(p);
                heap[i].setHeapIndex(i);
                heapPushUp(p);
            }
        }

        /**
         * The thread for the timer queue.
         */
        public void run()
        {
            do
            {
                // An interrupt is checked only between tasks. getNextTask ignores interrupts while
                // it waits.
                if (Thread.interrupted())
                {
                    break;
                }

                // Obtain a task to execute and invoke it.

                LightweightTimer task = getNextTask();

                // invoke only hands the target off to a worker or to Swing and returns at once.
                task.invoke();

                // Missed periods are skipped, not run late. For example, with runAt 1000, interval
                // 300 and now 1750, runAt steps to 1300, 1600 and then 1900.
                synchronized (heapLock)
                {
                    if (task.interval > 0)
                    {
                        long now = System.currentTimeMillis();

                        // Calculate the next run time.
                        // We want it to be > now.

                        while (task.runAt <= now)
                        {
                            task.runAt += task.interval;
                        }

                        // Re-schedule the repeating timer.

                        scheduleTask(task);
                    }
                }

                task = null;
            }
            while (true);
        }
    }

    /**
     * There is exactly one of these in each class loader.
     */
    private static Queue queue = new Queue();

    /**
     * runAt holds absolute milliseconds. heapIndex is -1 whenever the timer is not in the heap.
     */
    private long runAt = 0L;
    private long interval = 0L;
    private Runnable target = null;
    private int heapIndex = -1;
    private byte context;
    private String threadGroup;

    /**
     * Constructs new timer instance from the target runnable for use only by events that do not
     * access the Swing UI components.  For target runnables that <b>will</b> access Swing
     * components, use {@link #LightweightTimer(byte,Runnable)}.
     *
     * @param r the task to execute
     */
    public LightweightTimer(Runnable r)
    {
        this(CONTEXT_WORKER, r);
    }

    /**
     * Constructs new timer instance from the target runnable.
     *
     * @param kind the context in which the timer thread is to run
     * @param r the task to execute
     */
    public LightweightTimer(byte kind, Runnable r)
    {
        this.context = kind;
        // The creating thread's group name is recorded only for toString.
        threadGroup = Thread.currentThread().getThreadGroup().getName();

        if (r != null)
        {
            target = r;
        }
        else
        {
            // Rejecting null here is what lets invoke and toString dereference target without
            // checks.
            throw new RuntimeException("Null Runnable supplied to LightweightTimer constuctor");
        }
    }

    public long getRunTime()
    {
        return this.runAt;
    }

    /**
     * Hands the target of this timer to the worker pool or the Swing thread, as the context
     * requires.
     */
    public void invoke()
    {
        try
        {
            Thread t = null;

            // A context outside the three constants matches no case, so its target is never run.
            switch (context)
            {
                case CONTEXT_WORKER_STRICT:
                    pool.execute(target, true);
                    break;
                case CONTEXT_WORKER:
                    pool.execute(target, false);
                    break;
                case CONTEXT_SWING:
                    Debug.swingInvokeLater(target);
                    break;
            }
        }
        catch (Throwable t)
        {
            Debug.exception(this, "invoke", t, true);
        }
    }

    void setHeapIndex(int idx)
    {
        this.heapIndex = idx;
    }

    int getHeapIndex()
    {
        return this.heapIndex;
    }

    /**
     * Tells the caller whether the timer is currently scheduled in the internal queue.
     *
     * @return true if the timer is currently scheduled, otherwise false
     */
    public boolean isScheduled()
    {
        // A repeating timer counts as scheduled even while it is out of the heap during its own
        // dispatch.
        return (this.heapIndex >= 0) || (this.interval > 0);
    }

    /**
     * Sets the next run time for this timer task.
     *
     * @param time the time of next run (absolute)
     */
    public void scheduleAt(long time)
    {
        // The timer leaves the heap before runAt changes, because changing the key of an entry
        // still in the heap would break the heap order.
        synchronized (queue.heapLock)
        {
            queue.cancelTask(this);
            this.interval = 0;
            this.runAt = time;
            queue.scheduleTask(this);
        }
    }

    /**
     * Sets the next run time for this timer task.
     *
     * @param delta the interval from current time.
     */
    public void scheduleIn(long delta)
    {
        // For example, scheduleIn(500) at time 10000 runs at 10500.
        scheduleAt(System.currentTimeMillis() + delta);
    }

    /**
     * Sets the repeat interval for this timer task.
     *
     * @param delta the repeat interval.
     */
    public void scheduleEvery(long delta)
    {
        synchronized (queue.heapLock)
        {
            queue.cancelTask(this);
            this.interval = delta;
            // The first run comes one interval from now, not immediately.
            this.runAt = System.currentTimeMillis() + delta;
            queue.scheduleTask(this);
        }
    }

    /**
     * Cancels the timer
     *
     * @return true if the timer was removed from the queue
     */
    public boolean cancel()
    {
        boolean cancelled;

        synchronized (queue.heapLock)
        {
            cancelled = queue.cancelTask(this);

            // Clearing interval stops a repeating timer from being rescheduled after its current
            // dispatch.
            this.runAt = -1;
            this.interval = 0;
        }
        return cancelled;
    }

    /**
     * Returns timer attributes as a string.
     *
     * @return the timer attributes
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append(getClass().getName());
        buf.append("[");
        buf.append(this.target.getClass().getName());

        switch (this.context)
        {
            case CONTEXT_WORKER_STRICT:
                buf.append(",WORKER_STRICT,");
                break;
            case CONTEXT_WORKER:
                buf.append(",WORKER,");
                break;
            case CONTEXT_SWING:
                buf.append(",SWING,");
                break;
        }

        if (this.heapIndex < 0)
        {
            buf.append("unscheduled,");
        }
        else
        {
            if (this.interval > 0)
            {
                buf.append("every ");
                buf.append(this.interval);
                buf.append(",");
                buf.append(this.runAt);
                buf.append(",");
            }
            else
            {
                buf.append("at ");
                buf.append(this.runAt);
                buf.append(",");
            }
        }

        buf.append(this.threadGroup);
        buf.append("]");

        return buf.toString();
    }

    /**
     * Makes sure the queue has been created.
     *
     * @return true if the queue thread exists
     */
    public static boolean forceStart()
    {
        // Calling any static method initializes the class, which builds the Queue and starts its
        // thread. After that, thread is never null.
        return queue.thread != null;
    }

    /**
     * Requests that the queue dump its scheduled timers to the trace stream.
     */
    public static void dumpQueue()
    {
        queue.dump();
    }

}
