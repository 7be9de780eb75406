/*
 * Keeps a last-in, first-out chain of Chained items linked through poNext, with the head in ref.
 * insert pushes and remove pops under lock, after an unlocked volatile read that is checked again
 * inside the lock. beginScavenge hands the whole chain to a reusable iterator and parks
 * SCAVENGE_MARKER in ref. While it is there, insert and remove keep retrying until endScavenge
 * restores whatever head the iterator reports. Calls to beginScavenge and endScavenge must
 * alternate.
 */
package com.dormelio.util;

import java.util.Iterator;

public class GenericChainHead extends ChainHead {
    private Object lock;
    private volatile Chained ref;
    private ChainedIterator scavengeIterator;

    public GenericChainHead() {
        lock = new Object();
        ref = null;
        scavengeIterator = new ChainedIterator();
    }

    public Iterator beginScavenge() {
        synchronized (lock) {
            if (ref == SCAVENGE_MARKER) {
                throw new RuntimeException("beginScavenge while scavenging.");
            }
            scavengeIterator.reset(ref);
            ref = SCAVENGE_MARKER;
        }

        return scavengeIterator;
    }

    public void endScavenge() {
        synchronized (lock) {
            if (ref != SCAVENGE_MARKER) {
                throw new RuntimeException("endScavenge when not scavenging!");
            }
            ref = scavengeIterator.getHead();
        }
    }

    public void insert(Chained c) {
        for (; ; ) {
            Chained was = ref;
            if (was == SCAVENGE_MARKER) {
                synchronized (this) {
                    continue;
                }
            }

            synchronized (lock) {
                // ref changed since the unlocked read, so the loop reads it again before linking.
                if (ref != was) {
                    continue;
                }

                c.poNext = ref;
                ref = c;
            }
            break;
        }
    }

    public Chained remove() {
        for (; ; ) {
            Chained was = ref;
            if (was == SCAVENGE_MARKER) {
                synchronized (this) {
                    continue;
                }
            }
            if (was == null) {
                return null;
            }

            synchronized (lock) {
                if (was != ref) {
                    continue;
                }

                Chained r = ref;
                ref = ref.poNext;
                return r;
            }
        }
    }
}
