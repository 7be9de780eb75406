package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.audio.AudioProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.QueuedProcessorAdapter;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import java.util.TooManyListenersException;

/**
 * Received frames from channel data messages are queued for processing here
 * so that processing takes place on a separate thread.  This object
 * does two things:  It tracks the number of queued audio stream
 * fragments for a particular speaker in the {@link #streamCntMap} and it wraps
 * the {@code queue} that dispatches received frames to the registered
 * {@code ReceiveListener}.
 */
public class ReceiveQueue
{
	/**
	 * The ReceiveListener to notify about queued ChannelDataEvent objects.
	 */
    private ReceiveListener listener = null;

	/** The internal processing queue. */
    private PriorityQueue queue = null;

	/** A map of stream addresses to counts of play fragments. */
    private TreeMap streamCntMap = new TreeMap(new Comparator()
        {
            // Keys are the Integer source addresses of counted frames, ordered numerically.
            public int compare(Object o1, Object o2)
            {
				int iv1 = ((Integer)o1).intValue();
				int iv2 = ((Integer)o2).intValue();
				return iv1 - iv2;
            }
        });

	/** Constructor allocates the internal queue for sequential processing. */
    public ReceiveQueue()
    {
        queue = new PriorityQueue("Audio receive queue",
			new QueuedProcessorAdapter() {
				public void process(Object object, Object context)
                {
                    // Events are processed one at a time on the queue's own thread, in the order
                    // the queue hands them out.
                    doProcess(object);
                }
			});
        // The worker runs at the highest thread priority, so receive processing takes precedence
        // over normal-priority threads.
        queue.setThreadPriority(Thread.MAX_PRIORITY);

    }

	/**
	 * Aborts the queue without allowing any pending items to be processed.
	 */
    public void abort()
    {
        // Pending events are never passed to doProcess, so their counts remain in streamCntMap.
        queue.stop(true);
    }

	/**
	 * Adds a ReceiveListener to be notified about queued ChannelDataEvent
	 * objects, throwing an exception if one is already registered.
	 *
	 * @param         l the ReceiveListener to be notified about queued
	 *                ChannelDataEvent objects.
	 * @exception     java.util.TooManyListenersException not more than one
	 *                listener should be added at a time.
	 */
    public void addReceiveListener(ReceiveListener l)
        throws TooManyListenersException
    {
        // Only one listener is allowed. A second must wait until removeReceiveListener clears the
        // first.
        if (listener != null)
        {
            throw new TooManyListenersException(
                "Too many receive queue listeners.");
        }
        listener = l;
    }

    final void doProcess(Object event)
    {
        try
        {
            ChannelDataEvent cde = (ChannelDataEvent)event;

            // Decrement the count of queued fragments for the given speaker
            // by either removing the fragment count entry or setting it
            // down one.

            if (cde.getCommand() == AudioProtocol.ECELP_DATA)
            {
                Debug.lockEnter(this, "doProcess", "streamCntMap", streamCntMap);

                synchronized (streamCntMap)
                {
                    Integer key = new Integer(cde.getSourceAddress());
                    Integer value = (Integer)streamCntMap.get(key);
                    if (value == null)
                    {
                        Debug.error(this, "doProcess", "Unknown stream");
                    }
                    else
                    {
                        int count = value.intValue();
                        // An entry is removed rather than stored as zero. The map therefore holds
                        // only streams that still have queued fragments.
                        if (count > 1)
                        {
							streamCntMap.put(key, new Integer(count - 1));
                        }
                        else
                        {
                            streamCntMap.remove(key);
                        }
                    }
                }
                Debug.lockLeave(this, "doProcess", "streamCntMap", streamCntMap);

            }

            // Process the event if a listener is registered.

            if (listener == null)
            {
                // An event with no listener is dropped but still disposed.
                Debug.error(this, "doProcess", "No listener.");
            }
            else
            {
                // A listener failure is logged here so that dispose still runs and the worker
                // moves on to the next event.
                try
                {
                    listener.onReceive(cde);
                }
                catch (Throwable t)
                {
                    Debug.exception(this, "doProcess", t, true);
                }
            }

            // Release this event object.

            cde.dispose();
        }
        catch (Throwable t)
        {
            Debug.exception(this, "doProcess", t, true);
        }
    }

	/**
	 * Return the longest audio stream consisting of queued fragments
     * waiting to be played.
	 *
	 * @return        an integer representing the longest audio stream
	 *                consisting of queued fragments.
	 */
    public int getLongestStreamCount()
    {
		// For counts {a: 3, b: 5}, the result is 5. It is 0 when nothing is queued.
		int longestStreamCnt = 0;

        Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
        synchronized (streamCntMap)
        {
            Iterator iter = streamCntMap.values().iterator();
            while (iter.hasNext())
            {
				Integer value = (Integer)iter.next();
				int count = value.intValue();
                if (longestStreamCnt < count)
                {
                    longestStreamCnt = count;
                }
            }
        }
        Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);

		return longestStreamCnt;
    }

	/**
     * Add a new data channel event to the receive queue. The
     * queue is processed using a separate thread so the
     * calling thread is not blocked.
     *
     * @param cde the data channel event to process.
	 */
    public void queueEvent(ChannelDataEvent cde)
    {
        // Increase the count of queued fragments for the given speaker
        // by either creating the fragment count entry and initializing it
        // to 1 or incrementing the existing count.

        if (cde.getCommand() == AudioProtocol.ECELP_DATA)
        {
            Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
            synchronized (streamCntMap)
            {
                Integer key = new Integer(cde.getSourceAddress());
                Integer value = (Integer)streamCntMap.get(key);
                if (value == null)
                {
                    // The count rises before the event is queued. The worker lowers it before
                    // calling the listener, so a frame being handled is no longer counted.
                    streamCntMap.put(key, new Integer(1));
                }
                else
                {
                    int count = value.intValue();
                    streamCntMap.put(key, new Integer(count + 1));
                }
            }
            Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
        }
        // A clone is queued, and doProcess disposes that clone; the caller's event is not disposed
        // here.
        queue.process(cde.clone());
    }

	/**
     * Removes a previously registered ReceiveListener if the argument is
     * the same as the current listener.  Otherwise, this does nothing.
	 *
	 * @param         l the ReceiveListener to be removed.
	 */
    public void removeReceiveListener(ReceiveListener l)
    {
        // Removal compares by identity, not equals().
        if (listener == l)
        {
            listener = null;
        }
    }
}
