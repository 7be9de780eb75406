/*
 * Runs Runnables one at a time on a processing thread owned by an MTPriorityQueue, either
 * fire-and-forget through invokeLater or blocking through invokeAndWait. Each Runnable is wrapped
 * in a QueuedItem, and the queue hands items back to an adapter that either runs or discards them.
 * A waiting caller sleeps on the item's monitor until the item's done flag is set. Every enqueue
 * reschedules an idle timer when an idle time above zero is set, and the timer's action asks the
 * queue to stop if idle. A lazily created daemon instance backs the static threadInvokeLater and
 * threadIsProcessingThread helpers.
 */
package com.dormelio.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Executes queued <CODE>Runnable</CODE>s one at a time on a processing
 * thread.  Execution ordering is based on a priority queue.
 */

public class SerializerThread {

    /**
     * Marks a waiting action that was dropped from the queue without running; invokeAndWait
     * rethrows it wrapped in an InvocationTargetException.
     */
    private static class DiscardedException extends RuntimeException {

        DiscardedException(String msg) {
            super(msg);
        }
    }

    /**
     * Wrapper for actions that supports synchronous execution.
     */
    static class QueuedItem
            implements Runnable {

        Runnable runner;
        /**
         * When true, a caller is blocked on this item, so a failure is stored for that caller and
         * completion is signalled by notify instead of being logged.
         */
        boolean wait;
        /**
         * Written by the processing thread and polled by the waiting caller outside the monitor,
         * hence volatile.
         */
        volatile Throwable exc;
        volatile boolean done;


        QueuedItem(Runnable r) {
            this(r, false);
        }


        QueuedItem(Runnable r, boolean wait) {
            this.runner = r;
            this.wait = wait;
            this.exc = null;
            this.done = false;
        }


        public boolean isCompleted() {
            return done;
        }


        public Throwable getException() {
            return exc;
        }


        public void run() {
            try {
                runner.run();
            } catch(Throwable t) {
                if(wait) {
                    exc = t;
                } else {
                    Debug.exception(this, "run", t, true,
                            "Executing: " + runner);
                }
            } finally {
                // Set in finally so the waiter's loop ends whether the action returned or threw;
                // it is set before notify so the woken caller reads it as true.
                done = true;

                if(wait) {
                    // Notify any waiting thread
                    Debug.lockEnter(this, "run", "Processed Item", this);
                    // notify needs the item monitor, which invokeAndWait holds from before queuing
                    // until it enters wait, so this blocks until the caller is actually waiting
                    // and the wake-up cannot be lost.
                    synchronized(this) {
                        notify();
                    }
                    Debug.lockLeave(this, "run", "Processed Item", this);
                }
            }
        }


        /**
         * Called instead of run when the queue drops the item; a waiting caller gets a
         * DiscardedException as its result and so does not block forever.
         */
        public void discard() {
            if(wait) {
                exc = new DiscardedException("Action discarded from queue");
            }

            done = true;

            if(wait) {
                // Notify any waiting thread
                Debug.lockEnter(this, "discard", "Discarded Item", this);
                synchronized(this) {
                    notify();
                }
                Debug.lockLeave(this, "discard", "Discarded Item", this);
            }
        }
    }

    /**
     * Numbers default thread names; the first two no-argument instances are named
     * "SerializerThread: 1" and "SerializerThread: 2".
     */
    private static int serialCounter = 0;

    MTPriorityQueue queue = null;
    /**
     * Idle limit in milliseconds; the default of -1 means no idle timer is armed, and a timer run
     * already pending returns without rescheduling.
     */
    long maxIdleTime = -1;
    private long lastAction = System.currentTimeMillis();

    private final Runnable idleAction =
            new Runnable() {

                public void run() {
                    // Are we being reconfigured?
                    if(maxIdleTime < 0) {
                        return;
                    }

                    // Has the queue been reset?
                    if(queue == null) {
                        return;
                    }

                    // A false result means work is pending or running, so the check is repeated
                    // one full idle period later.
                    if(!queue.stopIfIdle()) {
                        // Either new actions have come in, or it is not idle
                        idleTimer.scheduleIn(maxIdleTime);
                    }
                }

            };

    /**
     * Runs idleAction; it is armed only by the two enqueue paths and by idleAction itself.
     */
    LightweightTimer idleTimer =
            new LightweightTimer(idleAction);


    public SerializerThread() {
        this("SerializerThread: " + nextSerial());
    }


    /**
     * Synchronized on the class so concurrent constructors never receive the same number.
     */
    private static synchronized int nextSerial() {
        return ++serialCounter;
    }


    /**
     * The adapter ignores any object that is not a QueuedItem; process runs the item on the
     * processing thread, and discard releases any waiter.
     */
    public SerializerThread(String name) {
        queue =
                new MTPriorityQueue(
                name,
                new QueuedProcessorAdapter() {

                    public void process(Object data, Object context) {
                        if(!(data instanceof QueuedItem)) {
                            return;
                        }

                        ((QueuedItem)data).run();
                    }


                    public void discard(Object data) {
                        if(!(data instanceof QueuedItem)) {
                            return;
                        }

                        ((QueuedItem)data).discard();
                    }

                }
        );
    }


    public boolean isProcessingThread() {
        return queue.isProcessingThread();
    }


    public void setDaemon(boolean on) {
        queue.setDaemon(on);
    }


    public boolean isDaemon() {
        return queue.isDaemon();
    }


    /**
     * Multiplying by 1000L keeps the product in long arithmetic, so large second counts do not
     * overflow int; 30 becomes 30000 ms. A value of 0 arms no timer, since only values above zero
     * do.
     */
    public void setIdleTime(int maxIdleSeconds) {
        maxIdleTime = (maxIdleSeconds * 1000L);
    }


    /**
     * Integer division truncates toward zero, so the default of -1 ms reads back as 0 seconds.
     */
    public int getIdleTime() {
        return (int)(maxIdleTime / 1000);
    }


    /**
     * Disables the queue and stops the processing thread.
     */
    public void stop() {
        Debug.lockEnter(this, "stop", null, this);
        // Holding this lock keeps the disable and stop steps from interleaving with the enabled
        // check and enqueue in invokeLater and invokeAndWait.
        synchronized(this) {
            queue.setEnabled(false);
            queue.stop();
        }
        Debug.lockLeave(this, "stop", null, this);
    }


    /**
     * Invokes the runner and does not return until it has executed it on the
     * processing thread.
     *
     * @param runner the action to execute
     */
    public void invokeAndWait(Runnable runner)
            throws InvocationTargetException {
        // Runs inline on the processing thread, because queuing and waiting there would block the
        // only thread able to run the item; exceptions then propagate unwrapped.
        if(queue.isProcessingThread()) {
            runner.run();
            return;
        }

        QueuedItem item = new QueuedItem(runner, true);
        Debug.lockEnter(item, "invokeAndWait", "Queued Item", item);
        synchronized(item) {
            Debug.lockEnter(this, "invokeAndWait", null, this);
            // Lock order is the item, then this object; stop and invokeLater take only this
            // object, so the order cannot invert with them.
            synchronized(this) {
                // Check to make sure it's still enabled
                if(!queue.isEnabled()) {
                    throw new IllegalThreadStateException(
                            "Processing thread is disabled");
                }

                // Queue the action
                if(!queue.process(item)) {
                    throw new RuntimeException("Failed to queue action");
                }

                // Each enqueue pushes the idle check a full maxIdleTime into the future.
                lastAction = System.currentTimeMillis();
                if(maxIdleTime > 0) {
                    idleTimer.scheduleIn(maxIdleTime);
                }
            }
            Debug.lockLeave(this, "invokeAndWait", null, this);

            // Interrupts are recorded rather than ending the wait, since leaving early would
            // return before the action ran; the thread's interrupt status is restored once the
            // item is done.
            boolean interrupted = false;
            while(!item.isCompleted()) {
                try {
                    // The 440 ms timeout makes the loop recheck the volatile done flag even
                    // without a notify.
                    item.wait(440);
                } catch(InterruptedException irx) {
                    // keep waiting, the status is restored once the item completes
                    interrupted = true;
                }
            }
            if(interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        Debug.lockLeave(item, "invokeAndWait", "Queued Item", item);

        // Carries either the action's own exception or a DiscardedException; getCause on the
        // thrown InvocationTargetException tells the two apart.
        Throwable t = item.getException();
        if(t != null) {
            throw new InvocationTargetException(t);
        }
    }


    /**
     * Queues the specified runner for execution on the processing thread.
     * The caller will not block.
     *
     * @param runner the action to execute
     */
    public void invokeLater(Runnable runner) {
        // A non-waiting item: any exception it throws is logged on the processing thread and never
        // reaches this caller.
        QueuedItem item = new QueuedItem(runner);

        Debug.lockEnter(this, "invokeLater", null, this);
        synchronized(this) {
            // Check to make sure it's still enabled
            if(!queue.isEnabled()) {
                throw new IllegalThreadStateException(
                        "Processing thread is disabled");
            }

            // Enqueue the item
            queue.process(item);

            lastAction = System.currentTimeMillis();
            if(maxIdleTime > 0) {
                idleTimer.scheduleIn(maxIdleTime);
            }
        }
        Debug.lockLeave(this, "invokeLater", null, this);
    }

    /**
     * Volatile so that a thread reading a non-null reference outside the lock sees the fully
     * constructed, daemon-configured instance.
     */
    private static volatile SerializerThread instance = null;


    /**
     * Determines if the current thread is the default serializer thread.
     *
     * @return <CODE>true</CODE> if the current thread is the default
     *      processing queue, <CODE>false</CODE> if not or the thread has not
     *      been initialized
     */
    public static boolean threadIsProcessingThread() {
        // Read once into a local so the null check and the call use the same reference.
        SerializerThread cur = instance;

        if(cur == null) {
            return false;
        }

        return cur.isProcessingThread();
    }


    /**
     * Starts the specified runner on a default serializer thread. The caller
     * will not block.
     *
     * @param runner the action to execute
     */
    public static void threadInvokeLater(Runnable runner) {
        if(instance == null) {
            Debug.lockEnter(serializerThreadClass == null
                    ? (serializerThreadClass =
                    classForName("com.dormelio.util.SerializerThread"))
                    : serializerThreadClass, "threadInvokeLater", "Common Thread Startup Lock", serializerThreadClass == null
                    ? (serializerThreadClass =
                    classForName("com.dormelio.util.SerializerThread"))
                    : serializerThreadClass);

            // Double-checked creation locked on the class object; Class.forName returns the same
            // Class for this loader, so every caller locks the same monitor even if the field is
            // resolved twice.
            synchronized(serializerThreadClass == null
                    ? (serializerThreadClass =
                    classForName("com.dormelio.util.SerializerThread"))
                    : serializerThreadClass) {
                if(instance == null) {
                    // setDaemon runs before the reference is stored in the field, so other callers
                    // only ever see the configured instance.
                    SerializerThread created = new SerializerThread("Default Serializer Thread");
                    created.setDaemon(true);
                    instance = created;
                }
            }
            Debug.lockLeave(serializerThreadClass == null
                    ? (serializerThreadClass =
                    classForName("com.dormelio.util.SerializerThread"))
                    : serializerThreadClass, "threadInvokeLater", "Common Thread Startup Lock", serializerThreadClass == null
                    ? (serializerThreadClass =
                    classForName("com.dormelio.util.SerializerThread"))
                    : serializerThreadClass);
        }

        // Non-null here, because the block above assigns the field whenever it is still null.
        instance.invokeLater(runner);
    }

    /**
     * Test driver for this thread.
     *
     * @param args
     */
    public static void main(String[] args) {
        // Make sure the thread is instantiated
        threadInvokeLater(new Runnable() {
            // An empty action forces the default instance to exist, because the loops below use
            // the instance field directly.
            public void run() {
            }
        });

        // Test synchronous processing
        Debug.message("Testing sync:");
        for(int ix = 0; ix < 10; ix++) {
            final int val = ix + 1;
            try {
                // Each call blocks for about one second of sleeping, so the synchronous loop takes
                // roughly ten seconds.
                instance.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch(InterruptedException e) {
                            // Ignore
                        }
                        Debug.message("Running sync: " + val);
                        try {
                            Thread.sleep(500);
                        } catch(InterruptedException e) {
                            // Ignore
                        }
                    }
                });
            } catch(InvocationTargetException ite) {
                Debug.message(Debug.getStackTrace(ite));
            } catch(Throwable t) {
                Debug.message(Debug.getStackTrace(t));
            }
        }
        Debug.message("Done sync.");

        // Test asynchronous processing
        Debug.message("\nTesting async:");
        for(int ix = 0; ix < 10; ix++) {
            final int val = ix + 1;
            // These calls return at once; the ten actions run later on the default thread.
            threadInvokeLater(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                        // Ignore
                    }
                    Debug.message("Running async: " + val);
                    try {
                        Thread.sleep(500);
                    } catch(InterruptedException e) {
                        // Ignore
                    }
                }
            });
        }
        Debug.message("Done async.");

        // Wait for the queue to drain
        try {
            // Blocks main until this action has run on the default thread.
            instance.invokeAndWait(new Runnable() {
                public void run() {
                    Debug.message("Queue drained.");
                }
            });
        } catch(Throwable t) {
            // ignore
        }

        // Let's try it in stages, stopping first
        Debug.message("\nTesting stop:");
        final SerializerThread st = new SerializerThread();
        // Stops st after 1.5 seconds while the loop below is still queuing. A later enqueue
        // failure is a runtime exception caught by the Throwable branch, which ends the loop. A
        // discarded waiting item arrives as an InvocationTargetException instead, and the loop
        // goes on.
        Thread stopper = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch(Throwable t) {
                    // ignore;
                }
                Debug.message("Stopping...");
                st.stop();
            }
        };
        stopper.start();
        for(int ix = 0; ix < 5; ix++) {
            final int val = ix + 1;
            try {
                Debug.message("Queuing stop: " + val);
                st.invokeAndWait(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch(InterruptedException e) {
                            // Ignore
                        }
                        Debug.message("Running stop: " + val);
                        try {
                            Thread.sleep(500);
                        } catch(InterruptedException e) {
                            // Ignore
                        }
                    }
                });
                for(int jx = 0; jx < 5; jx++) {
                    final int val2 = jx + 1;
                    st.invokeLater(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch(InterruptedException e) {
                                // Ignore
                            }
                            Debug.message("Running stop: " + val + " => " +
                                    val2);
                            try {
                                Thread.sleep(500);
                            } catch(InterruptedException e) {
                                // Ignore
                            }
                        }
                    });
                }
            } catch(InvocationTargetException ite) {
                Debug.message(Debug.getStackTrace(ite));
            } catch(Throwable t) {
                Debug.message(Debug.getStackTrace(t));
                break;
            }
        }
        Debug.message("Done stop.");
    }


    // Lazily resolved class object used as the startup lock
    static Class serializerThreadClass = null;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so the lazy lock
     * expressions can call this inline.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
