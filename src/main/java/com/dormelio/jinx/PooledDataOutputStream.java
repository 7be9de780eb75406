package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream derived, pooled IO stream. The streams are proxied so
 * that user code does not have to worry about pooling the stream when
 * done with it. It is merely enough to call close() on the stream when
 * done with it. This will put the stream back into the pool.
 *
 */
public class PooledDataOutputStream extends DataOutputStream
                                    implements IndirectPooledObject {
    private static Object poolLock = new Object();
    private static volatile IndirectObjectPool pool = null;
    private IndirectPoolProxy proxy = null;

    /**
     * The pool is created on first use and shared by all streams of this class. The second null
     * test inside the lock stops racing first calls from each building one.
     */
    private static PooledDataOutputStream alloc() {
        if (pool == null) {
            synchronized (poolLock) {
                if (pool == null) {
                    pool =
                            new IndirectObjectPool(
                                    PooledDataOutputStream.class);
                }
            }
        }

        return (PooledDataOutputStream) pool.alloc();
    }

    /** Creates a new {@link IndirectObjectPool reference} instance. */
    public PooledDataOutputStream() {
        // There is no target yet; getInstance assigns the protected 'out' field each time the
        // object is handed out.
        super(null);
    }

    /**
     * Returns a pooled data output stream.
     *
     * @param str a filtered OutputStream
     *
     * @return a PooledDataOutputStream derived from a proxied
     * {@link IndirectObjectPool reference}.
     */
    public static PooledDataOutputStream getInstance(OutputStream str) {
        PooledDataOutputStream s = alloc();

        // Replaces whatever stream the pooled object wrapped during its previous use.
        s.out = str;
        s.written = 0;

        return s;
    }

    /** Initialises this pooled instance. */
    public void poInit() {
    }

    /** Cleans up resources associated with thsi pooled object. */
    public void poCleanup() {
    }

    /**
     * Assign the {@link IndirectPoolProxy pool proxy} to this stream.
     *
     * @param p the pool proxy
     */
    public void poSetProxy(IndirectPoolProxy p) {
        proxy = p;
    }

    /**
     * Closes the underlying stream and disposes of the pooled reference.
     *
     * @throws IOException if an I/O exception occurs.
     */
    public void close() throws IOException {
        // Flushed and closed by hand: FilterOutputStream.close() closes only once per object, and
        // this object is reused from the pool.
        try {
            flush();
        } finally {
            try {
                out.close();
            } finally {
                proxy.dispose();
            }
        }
    }
}
