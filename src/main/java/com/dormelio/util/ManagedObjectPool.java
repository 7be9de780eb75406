package com.dormelio.util;

/**
 * This class implements a multi-threaded object pool. Objects are
 * allocated and reused rather than left to the normal allocation / GC
 * handling.<P>
 *
 * This class is based on a single {@link ObjectPool} instance and maintains
 * separate pools for multiple thread groups.<p>
 */
public class ManagedObjectPool extends AbstractObjectPool {
    /**
     * A pool of objClass is made lazily for each thread group, under one ThreadGroupLocal ID
     * shared by all groups.
     */
    private Class  objClass;
    private long   scavenge;
    private String poolName;
    private int    poolID;


    /**
     * Creates a pooled-objects allocator.
     *
     * @param cls class implementing the PooledObject interface
     */
    public ManagedObjectPool(Class cls) {
        // Default scavenge interval of 60000 ms, which is one minute.
        this(cls, 60000);
    }


    /**
     * Creates a pooled-objects allocator.
     *
     * @param cls      class implementing the PooledObject interface
     * @param interval time interval (msec) to scan and remove old objects
     */
    public ManagedObjectPool(Class cls, long interval) {
        this(cls, cls.getName(), interval);
    }

    /**
     * Creates a pooled-objects allocator.
     *
     * @param cls      class implementing the PooledObject interface
     * @param key      the name to use for this pool
     * @param interval time interval (msec) to scan and remove old objects
     */
    public ManagedObjectPool(Class cls, String key, long interval) {
        objClass = cls;
        scavenge = interval;
        // This first pool is stored as the ID's default value rather than being set for any one
        // group.
        ObjectPool p = new ObjectPool(objClass, scavenge);
        // try up to 128 numbered names until one can be registered uniquely
        for (int i = 0; i < 128; i++) {
            String nm = key + "." + i;
            // A negative ID means this numbered name could not be registered, so the next suffix
            // is tried: key.0, key.1, and so on up to key.127.
            if ((poolID = ThreadGroupLocal.registerUnique(nm)) >= 0) {
                poolName = nm;
                ThreadGroupLocal.setDefault(poolID, p);

                if (UtilDebug.OBJECT_POOL.show()) {
                    Debug.message("Registering " + poolName + " as ID " + poolID);
                    Debug.message("Adding pool " + p + " as " + poolName + " default.");
                }

                return;
            }
        }

        // Reached only after all 128 numbered names fail. It uses the class name instead of key,
        // and plain register instead of registerUnique.
        poolName = cls.getName() + "...";
        poolID   = ThreadGroupLocal.register(poolName);
        ThreadGroupLocal.setDefault(poolID, p);

        if (UtilDebug.OBJECT_POOL.show()) {
            Debug.message("Registering " + poolName + " as ID " + poolID);
            Debug.message("Adding pool " + p + " as " + poolID + " default.");
        }
    } 
  

    /**
     * Allocates an object from the pool of the current thread group.
     *
     * @return PooledObject object from the pool
     */
    public PooledObject alloc() {
        AbstractObjectPool p = get();
        return p.alloc();
    } 


    /**
     * Allocates an object from the pool of the specified thread group.
     *
     * @param g the group to do the allocation for
     *
     * @return PooledObject object from the pool
     */
    public PooledObject alloc(ThreadGroup g) {
        AbstractObjectPool p = get(g);
        return p.alloc();
    }


    /**
     * Get the current object pool associated with the current thread group.
     *
     * @return the current object pool
     */
    public AbstractObjectPool get() {
        return get(Thread.currentThread().getThreadGroup());
    }


    /**
     * Get the object pool associated with the specified thread group.
     *
     * @param g the <code>ThreadGroup</code> to use
     *
     * @return the object pool for the specified thread group
     */
    public AbstractObjectPool get(ThreadGroup g) {
        // Unsynchronized fast path. Only a group with no pool yet goes on to the synchronized
        // set().
        ObjectPool p = (ObjectPool)ThreadGroupLocal.get(g, poolID);
        if (p == null) p = set(g);
        return p;
    }


    /**
     * Allocate and set up an object pool for a thread group that has none.
     *
     * @param g the thread group to do the allocation for
     *
     * @return the <code>ObjectPool</code> for the group
     */
    synchronized private ObjectPool set(ThreadGroup g) {
        // Checked again under the lock, so two threads racing for the same group on this instance
        // get one pool, not two.
        ObjectPool p = (ObjectPool)ThreadGroupLocal.get(g, poolID);
        if (p == null) {
            p = new ObjectPool(objClass, scavenge);
            ThreadGroupLocal.set(g, poolID, p);
        }

        if (UtilDebug.OBJECT_POOL.show()) {
            Debug.message("Adding pool " + p + " as " + poolName + 
                          " for group " + g.getName());
        }

        return p;
    }
}
