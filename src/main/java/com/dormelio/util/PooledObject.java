package com.dormelio.util;

/**
 * An object that is managed in an {@link ObjectPool ObjectPool}.  This
 * class maintains information in the object needed to support its use in
 * the pool mechanism.  Subclasses should not need to work with these
 * methods.
 */
public class PooledObject
		extends Chained
{
	// Debug tracing switches, currently disabled.
	private static final boolean TRACE_LEAKS = false;
	private static final boolean TRACE_DISPOSE = false;

	/**
	 * Set only by ObjectPool.alloc when it creates the object. The dummy instance made by the
	 * ObjectPool constructor never gets one.
	 */
	protected ObjectPool poPool = null;
	protected long poGeneration = 0;
	
	/**
	 * Starts true so ObjectPool.alloc accepts a fresh instance.
	 */
	protected boolean poDisposed = true;
	/**
	 * Set when a scavenge pass finds the object free; cleared on allocation.
	 */
	protected boolean poStale = false;

	private Throwable poCreatedAt = null;
	private Throwable poDisposedAt = null;

	/**
	 * Creates a new pooled object.  The `dispose' flag is initially true as
	 * the object is by definition dead when instantiated.
	 */
	
	public PooledObject()
	{
		super();
	}
	
	/**
	 * Used to get the object pool that this object was allocated from.
	 *
	 * @return the object pool containing the thing
	 */
	
	public ObjectPool poGetObjectPool()
	{
		return poPool;
	}
	
	/**
	 * Invoked each time the object is allocated from the pool.  Subclasses
	 * with initialization code should override this.
	 */
	
	public void poInit()
	{
	}
		
	/**
	 * Invoked when the object is disposed (freed to the pool).  Subclasses
	 * should do any invalidation here.
	 */

	public void poCleanup()
	{
	}

	/**
	 * Returns the current generation of the object.  The generation number
	 * is incremented each time an object is reused.
	 */

	public long poGetGeneration()
	{
		return poGeneration;
	}
	
	/**
	 * Disposes of the object.  Invoking this method on an object indicates 
	 * that it is no longer needed.  If the object has already been disposed,
	 * a RuntimeException will be thrown indicating an internal error.
	 *
	 * @see ObjectPool
	 */

	public void dispose()
	{
		// Let the object invalidate itself before returning it to the pool

		poCleanup();
		// poCleanup has already run when free rejects a double dispose. An instance not created by
		// ObjectPool.alloc has no pool here and throws NullPointerException.
		poPool.free(this);
	}

	/**
	 * Placeholder for debug tracing of finalized objects.
	 */	

	public void finalize()
	{
	}
}
