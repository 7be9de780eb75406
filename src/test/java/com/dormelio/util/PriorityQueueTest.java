package com.dormelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The processing queue behind the network transmitter, playback and the
 * audio, video and app-sharing receivers.
 */
public class PriorityQueueTest
{
    /** Records what the queue does; the object "block" holds the thread until released. */
    private static class Recorder extends QueuedProcessorAdapter
    {
        final List processed = Collections.synchronizedList(new ArrayList());
        final List discarded = Collections.synchronizedList(new ArrayList());
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        public void process(Object data, Object context)
        {
            if ("block".equals(data)) {
                started.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // stop waiting
                }
            }
            processed.add(data);
        }

        public void discard(Object data)
        {
            discarded.add(data);
        }
    }

    /** Holds the processing thread on "block" and queues the rest behind it. */
    private static void queueBehindBlock(PriorityQueue q, Recorder r, Object[] objs, byte[] pris)
        throws InterruptedException
    {
        q.process("block", (byte) 4);
        assertTrue(r.started.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < objs.length; i++) {
            q.process(objs[i], pris[i]);
        }
    }

    /** Lower numbers go first; equal priorities keep their order; out-of-range counts as 0 or 4. */
    @Test
    public void processesByPriorityThenArrival() throws Exception
    {
        Recorder r = new Recorder();
        PriorityQueue q = new PriorityQueue("test", r);

        queueBehindBlock(q, r, new Object[] {"c3", "a0", "b2", "a0'", "x9", "u-1"},
                         new byte[] {3, 0, 2, 0, 9, -1});
        r.release.countDown();
        q.stop(false, 5000);

        assertEquals(Arrays.asList("block", "a0", "a0'", "u-1", "b2", "c3", "x9"), r.processed);
    }

    /** An object that waited a whole increment interval moves ahead of newer urgent ones. */
    @Test
    public void waitingObjectsMoveUp() throws Exception
    {
        Recorder r = new Recorder();
        PriorityQueue q = new PriorityQueue("test", r);

        q.setPriorityIncrementInterval(100);
        queueBehindBlock(q, r, new Object[] {"old1"}, new byte[] {1});
        Thread.sleep(250);
        q.process("new0", (byte) 0);
        r.release.countDown();
        q.stop(false, 5000);

        assertEquals(Arrays.asList("block", "old1", "new0"), r.processed);
    }

    /**
     * Stopping at a priority still sends what is that urgent (the hang-up packet) and discards
     * the rest; the stopped queue discards what it is given later.
     */
    @Test
    public void stopKeepsUrgentAndDiscardsTheRest() throws Exception
    {
        Recorder r = new Recorder();
        PriorityQueue q = new PriorityQueue("test", r);

        queueBehindBlock(q, r, new Object[] {"data2", "hangup0"}, new byte[] {2, 0});
        q.stop((byte) 0, 0);
        r.release.countDown();
        q.stop(false, 5000);

        assertFalse(q.process("late"));
        assertEquals(Arrays.asList("block", "hangup0"), r.processed);
        assertEquals(Arrays.asList("data2", "late"), r.discarded);
    }

    /** A scheduler's delay holds an object back; processingNotify comes just before processing. */
    @Test
    public void schedulerHoldsBackUntilDue() throws Exception
    {
        final List log = Collections.synchronizedList(new ArrayList());
        final long due = System.currentTimeMillis() + 300;
        final CountDownLatch done = new CountDownLatch(1);
        PriorityQueue q = new PriorityQueue("test", new QueuedProcessorAdapter() {
            public void process(Object data, Object context)
            {
                log.add("process " + data + (System.currentTimeMillis() >= due ? " late" : " early"));
                done.countDown();
            }
        }, new PriorityScheduler() {
            public long getProcessDelay(int priority, Object obj)
            {
                return due - System.currentTimeMillis();
            }

            public void processingNotify(Object obj)
            {
                log.add("notify " + obj);
            }
        });

        q.process("m");
        assertTrue(done.await(5, TimeUnit.SECONDS));
        q.stop(true);

        assertEquals(Arrays.asList("notify m", "process m late"), log);
    }

    /**
     * The serializer's queue: a closed queue refuses and discards; a thread ended while idle is
     * started again by the next object.
     */
    @Test
    public void multiThreadQueueRestartsAndRefuses() throws Exception
    {
        Recorder r = new Recorder();
        MTPriorityQueue q = new MTPriorityQueue("test", r);

        r.release.countDown();
        q.process("one");
        long end = System.currentTimeMillis() + 5000;
        while (!q.stopIfIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        q.process("two");
        q.setEnabled(false);
        assertFalse(q.process("three"));
        q.stop(false, 5000);

        assertEquals(Arrays.asList("one", "two"), r.processed);
        assertEquals(Arrays.asList("three"), r.discarded);
    }
}
