package com.dormelio.jinx;

import com.dormelio.util.ManagedObjectPool;

/**
 * This class is used to acquire byte storage on associated pools for the
 * header and body block sizes. Each instance of the {@link ByteBlock} served
 * is wrapped in a {@link ByteList} of the appropriate size. These objects
 * should be acquired via the {@link #getList} method and placed in service by
 * adding to the list. Eventually, the {@link ByteList#dispose()} method will
 * be invoked when the block holding the bytes has been processed, and the
 * bytes will be returned here to service for reuse.
 */
public class BytePool
{
    /**
     * block sizes, indexed by block type
     */
    private static final int BLOCK_SIZE[] = {
        16, 400};

    /**
     * header packet construction pool
     */
    public static final byte HEADER = 0;

    /**
     * body packet construction pool
     */
    public static final byte BODY   = 1;

    /**
     * the object pool associated with this pool of resources
     */
    private ManagedObjectPool pool = null;

    /**
     * Creates a new byte pool for serving byte arrays of proper size for
     * transmission over the network.
     *
     * @param type the type of byte arrays to create.
     */
    public BytePool(byte type)
    {
        // Only HEADER and BODY are accepted and any other type throws, so BLOCK_SIZE is only
        // indexed with 0 or 1.
        switch (type)
        {
            case HEADER:
            {
                // The class is looked up once and cached in a static field shared by all header
                // pools. The string must match the nested class's binary name, so renaming
                // HdrBlock fails only at run time.
                pool = new ManagedObjectPool(hdrBlockClass == null ?
                    (hdrBlockClass = classForName("com.dormelio.jinx.BytePool$HdrBlock")) :
                    hdrBlockClass);
            }
            break;

            case BODY:
            {
                // Same one-time lookup and caching as the header case, here for body blocks.
                pool = new ManagedObjectPool(bodyBlockClass == null ?
                    (bodyBlockClass = classForName("com.dormelio.jinx.BytePool$BodyBlock")) :
                    bodyBlockClass);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid BytePool block type " +
                    String.valueOf(type));
            }
        }
    }

    /**
     * Get the next list of bytes from the pool.
     *
     * @return a {@link ByteList}
     */
    public ByteList getList()
    {
        return ByteList.getInstance(pool.get());
    }

    /**
     * Get the next {@link ByteBlock}-based list of bytes from the pool using the
     * specified thread group rather than the current thread.
     *
     * @param tGrp the thread group to base the poolable object on.
     * @return a list from the pool.
     */
    public ByteList getList(ThreadGroup tGrp)
    {
        return ByteList.getInstance(pool.get(tGrp));
    }

     /**
     * Handy call to do standard vm-related odd exception handling.
     *
     * @param className the name of the class to load.
     * @return the loaded class.
     */
    static Class classForName(String className)
    {
        try
        {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error so that the constructor and static callers
            // need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** The convenience class for the header pool */
    public static class HdrBlock extends ByteBlock
    {
        /**
         * Creates an empty block of appropriate data bytes to hold a header.
         */
        public HdrBlock()
        {
            // HEADER is index 0, so every header block holds 16 bytes.
            super(BLOCK_SIZE[HEADER]);
        }
    }

    /** the class used to allocate header list instances. */
    static Class hdrBlockClass = null;

    /** The convenience class for the body pool */
    public static class BodyBlock extends ByteBlock
    {
        /**
         * Creates an empty block of appropriate data bytes to hold a packet body.
         */
        public BodyBlock()
        {
            // BODY is index 1, so every body block holds 400 bytes.
            super(BLOCK_SIZE[BODY]);
        }
    }

    /** the class used to allocate body list instances. */
    static Class bodyBlockClass = null;
}
