/*
 * Buffers incoming channel data events on a prioritized worker queue and hands each one, on that
 * queue's thread, to a single registered listener. Events whose command is 65 are counted per
 * source address when queued and uncounted when processed, so the map holds how many such events
 * from each source are still waiting; getLongestStreamCount reports the largest of these backlogs.
 * A listener should be added before events arrive, because an event processed with no listener is
 * only logged and disposed.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;
import com.dormelio.util.PriorityQueue;
import com.dormelio.util.PriorityQueueProcessor;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TooManyListenersException;
import java.util.TreeMap;

public class ReceiveQueue {
    private ReceiveListener listener = null;
    private PriorityQueue queue = null;
    /**
     * Keys are Integer source addresses in ascending order; values are the counts of command-65
     * events still pending for that source.
     */
    private TreeMap streamCntMap = new TreeMap(
        new Comparator() {
            public int compare(Object o1, Object o2) {
                int iv1 = ((Integer) o1).intValue();
                int iv2 = ((Integer) o2).intValue();
                return iv1 - iv2;
            }
        });
    
    public ReceiveQueue() {
        queue = new PriorityQueue(
            "Audio receive queue",
            new PriorityQueueProcessor() {
                public void processObject(Object o) {
                    doProcess(o);
                }
                });
        queue.setThreadPriority(Thread.MAX_PRIORITY);
    }

    public void abort() {
        queue.stop(true);
    }
    
    /**
     * At most one listener is held; any second add throws, even for the same object, until
     * removeReceiveListener clears the slot.
     */
    public void addReceiveListener(ReceiveListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException("Too many receive queue listeners.");
        }
        listener = l;
    }

    /**
     * The decrement mirrors queueEvent: a count of 3 becomes 2, while a count of 1 removes the key
     * so an idle source no longer affects getLongestStreamCount. A missing entry is logged as an
     * unknown stream. Listener failures are caught on their own so disposal still runs.
     */
    final void doProcess(Object event) {
        try {
            ChannelDataEvent cde = (ChannelDataEvent) event;
            
            // Track the number of queued remote stream events per source.
            if (cde.getCommand() ==
                65) {
                Debug.lockEnter(this, "doProcess", "streamCntMap", streamCntMap);
                synchronized (streamCntMap) {
                    Integer key = new Integer(cde.getSourceAddress());
                    Integer value = (Integer) streamCntMap.get(key);
                    
                    if (value == null) {
                        Debug.error(this, "doProcess", "Unknown stream");
                    } else {
                        int count = value.intValue();
                        if (count > 1) {
                            streamCntMap.put(key, new Integer(count - 1));
                        } else {
                            streamCntMap.remove(key);
                        }
                    }
                }
                Debug.lockLeave(this, "doProcess", "streamCntMap", streamCntMap);
            }
            
            // Pass the object to the next stage.
            if (listener == null) {
                Debug.error(this, "doProcess", "No listener.");
            } else {
                try {
                    listener.onReceive(cde);
                } catch (Throwable t) {
                    Debug.exception(this, "doProcess", t, true);
                }
            }
            // The event is disposed as soon as the listener returns, so a listener must not keep
            // it.
            cde.dispose();
        } catch (Throwable t) {
            Debug.exception(this, "doProcess", t, true);
        }
    }

    /**
     * Example: a map of {5→2, 9→4} yields 4, and an empty map yields 0.
     */
    public int getLongestStreamCount() {
        int longestStreamCnt = 0;
        
        Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
        synchronized (streamCntMap) {
            Iterator iter = streamCntMap.values().iterator();
            while (iter.hasNext()) {
                Integer value = (Integer) iter.next();
                int count = value.intValue();
                if (longestStreamCnt < count) {
                    longestStreamCnt = count;
                }
            }
        }
        Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
        return longestStreamCnt;
    }

    public void queueEvent(ChannelDataEvent cde) {
        // Track the number of queued remote stream events per source.
        if (cde.getCommand() ==
            65) {
            Debug.lockEnter(this, "queueEvent", "streamCntMap", streamCntMap);
            synchronized (streamCntMap) {
                Integer key = new Integer(cde.getSourceAddress());
                Integer value = (Integer) streamCntMap.get(key);

                if (value == null) {
                    streamCntMap.put(key, new Integer(1));
                } else {
                    int count = value.intValue();
                    streamCntMap.put(key, new Integer(count + 1));
                }
            }
            Debug.lockLeave(this, "queueEvent", "streamCntMap", streamCntMap);
        }
        
        // A clone is queued rather than the caller's event. The count is raised before queuing, so
        // the worker never decrements a source before its increment.
        queue.process(cde.clone());
    }

    /**
     * Clears the slot only when l is the current listener; any other value leaves it unchanged.
     */
    public void removeReceiveListener(ReceiveListener l) {
        if (listener == l) {
            listener = null;
        }
    }
}
