package com.dormelio.groupware.video.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;

import java.util.TooManyListenersException;

/**
 * Queue for incoming video channel data, processed on its own thread.
 */
public class ReceiveQueue
{
    //~ Instance/static variables ----------------------------------

    /** receive listener. */
    private ReceiveListener listener = null;

    /** IO queue. */
    private PriorityQueue queue = null;

    //~ Constructors -----------------------------------------------

    /**
     * Create a receive queue.
     */
    public ReceiveQueue()
    {
        // Each queued object is handed to doProcess on the queue's own thread, so listener
        // callbacks never run on the thread that called queueEvent.
        queue =
            new PriorityQueue("Video receive queue", new QueuedProcessorAdapter()
                {
                    /* (non-Javadoc)
                     * @see com.dormelio.util.QueuedProcessorAdapter#process(
                     *      java.lang.Object, java.lang.Object)
                     */
                    public void process(Object obj, Object discard)
                    {
                        doProcess(obj);
                    }
                });

        // One step above normal priority, so received video is drained ahead of normal-priority
        // threads.
        queue.setThreadPriority(Thread.NORM_PRIORITY + 1);
    }

    //~ Methods ----------------------------------------------------

    /**
     * Shuts down the queue immediately.
     */
    public void abort()
    {
        queue.stop(true);
    }

    /**
     * Set the receive listener.
     *
     * @param  rl  the receive listener
     *
     * @exception  TooManyListenersException  if a listener is already set
     */
    public void addReceiveListener(ReceiveListener rl)
        throws TooManyListenersException
    {
        // Only one listener is kept. A second add throws, even when it passes the listener that is
        // already set.
        if (listener != null)
            throw new TooManyListenersException("Too many receive queue " +
                                                "listeners.");

        listener = rl;
    }

    /**
     * Process the channel data in the queue.
     *
     * @param  obj  the channel data event
     */
    final void doProcess(Object obj)
    {
        try
        {

            ChannelDataEvent             cde;
            cde = (ChannelDataEvent) obj;

            // With no listener, the event is only logged, but it is still disposed below.
            if (listener == null)
                Debug.error(this, "doProcess", "No listener.");
            else
            {
                // Listener failures are caught here so that cde.dispose() below still runs.
                try
                {
                    listener.onReceive(cde);
                }
                catch (Throwable ex)
                {
                    Debug.exception(this, "doProcess", ex, true);
                }
            }

            // This disposes the clone queued by queueEvent, not the event the caller passed in.
            cde.dispose();
        }
        catch (Throwable ex)
        {
            Debug.exception(this, "doProcess", ex, true);
        }
    }

    /**
     * Add channel data to the queue.
     *
     * @param  cde  the channel data to add
     */
    public void queueEvent(ChannelDataEvent cde)
    {
        // The clone is queued because processing happens later on the queue thread. doProcess
        // disposes the clone, so the caller keeps its own event.
        queue.process(cde.clone());
    }

    /**
     * Clear the receive listener.
     *
     * @param  rl  the receive listener to clear
     */
    public void removeReceiveListener(ReceiveListener rl)
    {
        // This only clears the listener when rl is the current one; any other argument does
        // nothing.
        if (listener == rl)
            listener = null;
    }
}
