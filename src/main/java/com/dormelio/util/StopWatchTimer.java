package com.dormelio.util;

import java.util.HashMap;
import java.util.Iterator;

import java.io.PrintStream;

/**
 * The <CODE>StopWatchTimer</CODE> class is used to count the number of milliseconds it takes to perform an operation.
 * A timer can be examined after processing has started to get an estimate of how much time has been spent in a block of
 * code. Timers can be registered with a global registry so that they can be reported collectively. <p>Example:</p>
 *
 * <pre>
 * StopWatchTimer timer = StopWatchTimer.makeTimer("FileCopy");
 * timer.start();
 * copyFiles();
 * timer.stop();
 * System.out.println(timer);
 * </pre>
 *
 * <p>Or:</p>
 *
 * <pre>
 * StopWatchTimer timer = new StopWatchTimer("FileCopy");
 * timer.start();
 * copyFiles();
 * timer.stop();
 * System.out.println(timer);
 * </pre>
 *
 * <p>Or:</p>
 *
 * <pre>
 * StopWatchTimer.Global.start();
 * processOrder();
 * StopWatchTimer.Global.stop();
 * System.out.println(StopWatchTimer.Global);
 * </pre>
 */

public class StopWatchTimer {

    /**
     * The table of registered named timers.
     */
    private static HashMap map = new HashMap();

    /**
     * The global timer, provided for convenience.
     */
    public static final StopWatchTimer Global = new StopWatchTimer("Global");

    private String name = null;

    private long total = 0;
    private int count = 0;

    /**
     * min starts above and max below any real elapsed time, so the first stop sets both.
     */
    private long min = Integer.MAX_VALUE;
    private long max = -1;

    /**
     * startTime above 0 means running, and -1 marks stopped. prevElapsed stays -1 until the first
     * stop.
     */
    private long startTime = -1;
    private long prevElapsed = -1;


    /**
     * Creates an anonymous timer.
     */
    public StopWatchTimer() {
        this(null);
    }


    /**
     * Creates a named timer.
     *
     * @param name the name of the timer
     */
    public StopWatchTimer(String name) {
        this.name = name;
    }


    /**
     * Finds a named stop watch timer that has been {@linkplain #register() registered}.
     *
     * @param label the label of the timer
     *
     * @return the named timer, or <CODE>null</CODE> if no timer is registered under that label
     */
    public static StopWatchTimer findTimer(String label) {
        return(StopWatchTimer)map.get(label);
    }


    /**
     * Finds (or creates) a named stop watch timer that is automatically registered. The timer is automatically
     * registered when the timer is created.
     *
     * <p>This convenience method will never return <CODE>null</CODE>.  If <CODE>label</CODE> is <CODE>null</CODE>, a
     * new anonymous timer is returned, but it is not registered.</p>
     *
     * @param label retrieves (or creates) a labeled timer
     *
     * @return the named timer
     */
    public static StopWatchTimer makeTimer(String label) {
        // A null or empty label always gives a fresh timer that is not registered, so repeated
        // calls with such a label never share state.
        StopWatchTimer result = (StopWatchTimer)map.get(label);

        if(result == null) {
            result = new StopWatchTimer(label);

            if(label != null && label.length() > 0) {
                map.put(label, result);
            }
        }

        return result;
    }


    /**
     * Removes a named stop watch timer from the registry.
     *
     * @param label the name of the timer to remove
     */
    public static void deregister(String label) {
        map.remove(label);
    }


    /**
     * Removes this timer from the registry.
     */
    public void deregister() {
        // Removes whatever timer is registered under this name, which may be a different instance.
        if(name != null) {
            deregister(name);
        }
    }


    /**
     * Adds this timer to the global registry of timers, if not already added.
     */
    public void register() {
        // Unnamed timers cannot be registered
        if(name == null || name.length() == 0) {
            throw new IllegalStateException("StopWatchTimer has no name.");
        }

        // Timers must have a unique name, and only one of them.
        Object check = map.get(name);

        // Registering the same timer twice does nothing. A different timer under the same name
        // throws.
        if(check == this) {
            // It's already registered
            return;
        } else {
            if(check != null) {
                throw new RuntimeException("StopWatchTimer name is already registered: " + name);
            } else {
                // Register the timer
                map.put(name, this);
            }
        }
    }


    /**
     * Dumps the current state of all registered timers to the given print stream.
     *
     * @param strm the stream to print to
     */
    public static void displayAll(PrintStream strm) {
        // Timers print in hash map order, not in the order they were registered.
        for(Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            StopWatchTimer cur = (StopWatchTimer)map.get((String)it.next());
            strm.println(cur.toString());
        }
    }


    /**
     * Dumps the current state of all registered timers to <CODE>System.out</CODE>.
     */
    public static void displayAll() {
        displayAll(System.out);
    }


    /**
     * Resets the values associated with all registered timers.
     */
    public static void resetAll() {
        for(Iterator it = map.keySet().iterator(); it.hasNext(); ) {
            StopWatchTimer cur = (StopWatchTimer)map.get((String)it.next());
            cur.reset();
        }
    }


    /**
     * Returns the time spent in the current time block if the timer is running, otherwise the time of the previous
     * block.
     *
     * @return the elapsed time, or -1 if the timer has never been stopped and is not running
     */
    public final long getElapsed() {
        // Before the first stop, and after reset, this returns -1.
        if(startTime <= 0) {
            return prevElapsed;
        }

        return(System.currentTimeMillis() - startTime);
    }


    /**
     * Returns the total time measured (including the current time block, if there is one).
     *
     * @return the total time measured or 0 if never started.
     */
    public final long getTotalTime() {
        if(startTime > 0) {
            return(total + System.currentTimeMillis() - startTime);
        }

        return total;
    }


    /**
     * Returns the block number (including the current time block, if there is one).
     *
     * @return the number of started time blocks
     */
    public final int getStartCount() {
        // A running block counts as started but not as stopped, so while running this is one more
        // than getStopCount.
        if(startTime > 0) {
            return(count + 1);
        }

        return count;
    }


    /**
     * Returns the number of stop calls for this timer.
     *
     * @return the count of stop calls
     */
    public final int getStopCount() {
        return count;
    }


    /**
     * Returns the name of the timer.
     *
     * @return the name of the timer, or <CODE>null</CODE> if it has no name
     */
    public final String getName() {
        return name;
    }


    /**
     * Returns <CODE>true</CODE> if the timer is currently between <CODE>start()</CODE> and <CODE>stop()</CODE> calls.
     *
     * @return <CODE>true</CODE> if the timer is running
     */
    public final boolean isRunning() {
        return(startTime > 0);
    }


    /**
     * Starts a time block. Calling this while the timer is running restarts the current time block.
     */
    public void start() {
        // Restarting throws away the running block without counting it.
        startTime = System.currentTimeMillis();
    }


    /**
     * Ends a time block. This does nothing if the timer is not currently running.  It automatically updates the
     * statistics.
     */
    public void stop() {
        if(startTime <= 0) {
            return;
        }

        // If the clock steps backwards the span would be negative. It is clamped to 0 so the total
        // and minimum never go below zero.
        prevElapsed = System.currentTimeMillis() - startTime;

        if(prevElapsed < 0) {
            prevElapsed = 0;
        }

        total += prevElapsed;
        // Clearing startTime ends the block, so a second stop without a start does nothing.
        startTime = -1;
        count += 1;

        if(prevElapsed < min) {
            min = prevElapsed;
        }

        if(prevElapsed > max) {
            max = prevElapsed;
        }
    }


    /**
     * Resets the timer values.
     */
    public void reset() {
        total = 0;
        count = 0;

        min = Integer.MAX_VALUE;
        max = -1;

        startTime = -1;
        prevElapsed = -1;
    }


    /**
     * Prints the timer values.
     *
     * @return the formatted timer values
     */
    public String toString() {
        // The average is rounded half up to two decimals using integer arithmetic. For example, 5
        // ms over 3 stops gives (500 + 1) / 3 = 167, shown as 1.67. The total and start count
        // include a running block, while Last, Avg, Min and Max come only from completed blocks.
        StringBuffer result = new StringBuffer(128);

        if(name != null) {
            result.append(name + ": ");
        }

        // The total time
        result.append(getTotalTime() + " ms / " + getStartCount());

        // If there have been past runs, show the stats
        if(count > 0) {
            // The previous run time
            result.append(" Last=" + prevElapsed);

            // The average
            result.append(" Avg=" +
                    ((double)(((total * 100) + (count / 2)) / count) / 100.0) +
                    " ms");

            // The min and max
            result.append(" Min=" + min + " ms Max=" + max + " ms");
        }

        return result.toString();
    }

}
