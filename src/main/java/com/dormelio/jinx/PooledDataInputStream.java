package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream derived, pooled IO stream. The streams are proxied so
 * that user code does not have to worry about pooling the stream when
 * done with it. It is merely enough to call close() on the stream when
 * done with it. This will put the stream back into the pool.
 *
 */
public class PooledDataInputStream extends DataInputStream
                                   implements IndirectPooledObject {
    private static Object poolLock = new Object();
    private static volatile IndirectObjectPool pool = null;
    private IndirectPoolProxy proxy = null;

    /**
     * The pool is created on first use and shared by all streams of this class. The second null
     * test inside the lock stops racing first calls from each building one.
     */
    private static PooledDataInputStream alloc() {
        if (pool == null) {
            synchronized (poolLock) {
                if (pool == null) {
                    pool = new IndirectObjectPool(PooledDataInputStream.class);
                }
            }
        }

        return (PooledDataInputStream) pool.alloc();
    }

    /** Creates a new {@link IndirectObjectPool reference} instance. */
    public PooledDataInputStream() {
        // There is no source yet; getInstance assigns the protected 'in' field each time the
        // object is handed out.
        super(null);
    }

    /** Initialises this instance. */
    public void poInit() {
    }

    /** Cleans up resources associated with this pooled object. */
    public void poCleanup() {
    }

    /**
     * Assign the {@link IndirectPoolProxy} to this stream
     *
     * @param proxy the pool proxy
     */
    public void poSetProxy(IndirectPoolProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Returns a pooled data input stream.
     *
     * @param str a filtered InputStream
     *
     * @return a PooledDataInputStream derived from a proxied {@link
     *         IndirectObjectPool reference}.
     */
    public static PooledDataInputStream getInstance(InputStream str) {
        PooledDataInputStream s = alloc();

        // Replaces whatever stream the pooled object wrapped during its previous use.
        s.in = str;

        return s;
    }

    /**
     * Closes the underlying stream and disposes of the pooled reference.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void close() throws IOException {
        // Closes the wrapped stream first, then returns this object to the pool through the proxy
        // the pool set with poSetProxy. After close() the object may be handed out again, so the
        // caller must not keep using it.
        try {
            super.close();
        } finally {
            proxy.dispose();
        }
    }
}
