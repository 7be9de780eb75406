package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

/**
 * A StreamEvent provides information about events occuring on streams.
 * 
 */
public class StreamEvent extends PooledObject {

    /**
     * Guards the one-time creation of the shared pool.
     */
    private static Object streamPoolLock = new Object();
    private static volatile AbstractObjectPool streamPool = null;

    //------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------

    /** The source of this StreamEvent */
    private Object source;

    /** The StreamCache for this StreamEvent */
    private StreamCache cache;

    /** The stream identifier for this StreamEvent */
    private int streamID;

    /** The buffer containing data for this StreamEvent */
    private ProtocolBuffer buffer;

    //------------------------------------------------------------------------
    // Method named like the class (not a constructor)
    //------------------------------------------------------------------------

    public void StreamEvent() { }

    //------------------------------------------------------------------------
    // Private behavior
    //------------------------------------------------------------------------
    private void init(Object src, int id, ProtocolBuffer buf) {
        source = src;
        // When the source is not a StreamCache, cache is left as it was; poCleanup sets it to
        // null.
        if (source instanceof StreamCache) {
            cache = (StreamCache) source;
        }

        streamID = id;
        buffer = buf;
    }

    /**
     * Allocate a new StreamEvent object.
     */
    private static StreamEvent alloc() {

        // The pool is created on the first alloc. The second check inside the lock keeps two
        // racing threads from each building a pool.
        if (streamPool == null) {
            synchronized (streamPoolLock) {
                if (streamPool == null) {
                    AbstractObjectPool op =
                            new ManagedObjectPool(streamEventClass == null ? (streamEventClass = classForName("com.dormelio.groupware.multimedia.StreamEvent")) : streamEventClass);
                    streamPool = op;
                }
            }
        }

        return (StreamEvent) streamPool.alloc();
    }

    //------------------------------------------------------------------------
    // Public behavior
    //------------------------------------------------------------------------

    /**
     * Provide a cleanup method for the pooled object.
     */
    public void poCleanup() {
        // streamID is not reset; the next init overwrites it.
        source = null;
        cache = null;
        buffer = null;
    }

    /**
     * Retrieve a pooled instance of a StreamEvent initialized with the given
     * source, stream ID and buffer. If the source is a StreamCache it also
     * becomes the event's cache.
     * 
     * @param src
     *            the originator of this event
     * @param id
     *            the stream identifier of this event
     * @param buf
     *            the buffer containing data for this event
     */
    public static StreamEvent getInstance(Object src, int id, ProtocolBuffer buf) {
        // Instances come from the shared pool rather than new. dispose() also disposes the buffer.
        StreamEvent event = alloc();

        event.init(src, id, buf);

        return event;
    }

    /**
     * Accesses the source of this event
     * 
     * @return the source
     */
    public Object getSource() {
        return source;
    }

    /**
     * Accesses the cache of this event
     */
    public StreamCache getCache() {
        return cache;
    }

    public ProtocolBuffer getBuffer() {
        return buffer;
    }

    /**
     * The stream id accessor.
     */
    public int getStreamID() {
        return streamID;
    }

    /**
     * Overridden dispose method disposes of the buffer before disposing of
     * this event.
     */
    public void dispose() {
        // The buffer must be non-null. Disposing twice, or an event built with a null buffer,
        // throws NullPointerException here.
        buffer.dispose();
        buffer = null;
        super.dispose();
    }

    static Class streamEventClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // end StreamEvent
}
