package com.dormelio.groupware.transfer;

import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

/**
 *  This class is used to represent an event for the arrival of streaming media
 *  data.  This approximates the similar event classes used by Java AWT for data
 *  transfer events.
 */
public class StreamEvent extends PooledObject
{
    /**
     * Guards the one-time creation of streamPool.
     */
    private static Object streamPoolLock   = new Object();
    private static volatile AbstractObjectPool streamPool = null;

    private Object         source;
    private StreamCache    cache;
    private int            streamID;
    private ProtocolBuffer buffer;

    /**
     * A method (not a constructor) that does nothing.
     */
    public void StreamEvent()
    {
    }

    private void init(Object src, int id, ProtocolBuffer buf)
    {
        source = src;

        // Only a StreamCache source also fills cache, which getCache returns.
        if (source instanceof StreamCache)
        {
            cache = (StreamCache)source;
        }

        streamID = id;
        buffer   = buf;
    }

    private static StreamEvent alloc()
    {
        // Double-checked creation. The unlocked test skips the lock once the pool exists, and the
        // second test under the lock stops two threads from each building a pool.
        if (streamPool == null)
        {
            synchronized(streamPoolLock)
            {
                if (streamPool == null)
                {
                    // The pool is given the StreamEvent class. The Class object is looked up once
                    // and kept in streamEventClass.
                    AbstractObjectPool op = new ManagedObjectPool(
                        streamEventClass==null ? 
                        streamEventClass = 
                            classForName("com.dormelio.groupware.transfer.StreamEvent")
                        : streamEventClass);
                    streamPool = op;
                }
            }
        }

        return (StreamEvent)streamPool.alloc();
    }

    /** 
     * Cleans up the object for pooling or disposal
     */
    public void poCleanup()
    {
        source = null;
        cache  = null;
        buffer = null;
    }
    
    /**
     * Creates a new instance of StreamEvent
     */
    public static StreamEvent getInstance(Object src, int id, ProtocolBuffer buf)
    {
        // Events come from the shared pool, so callers obtain them here rather than with new and
        // call dispose when done.
        StreamEvent event = alloc();
        event.init(src, id, buf);
        return event;
    }

    /**
     * Gets the source object that generated this event.
     */
    public Object getSource()
    {
        return source;
    }

    /**
     * Gets the stream cache that this event was generated from.
     */
    public StreamCache getCache()
    {
        return cache;
    }

    /**
     * Gets the buffer containing the stream data.  This buffer must be
     * disposed of afterwards.
     */
    public ProtocolBuffer getBuffer()
    {
        return buffer;
    }

    /**
     * Gets a stream identification number.  The client may assign an ID to a
     * stream.  This allows the client to then identify the stream later.  This
     * may be unused by some clients.
     */
    public int getStreamID()
    {
        return streamID;
    }

    /**
     * Disposes of the event so that it can be returned to a pool.
     */
    public void dispose()
    {
        // The buffer is disposed along with the event. A second call fails on the null buffer.
        buffer.dispose();
        buffer = null;
        super.dispose();
    }



    // Static Fields

    static Class streamEventClass;

    // Static Methods

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is a linkage problem, so it is rethrown as an Error instead of a
            // checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
