package com.dormelio.util;

/**
 * The common type of the object pools.  A pool hands out reusable
 * {@link PooledObject}s; an object goes back to the pool it came from
 * through {@link PooledObject#dispose()}.
 *
 * @see ObjectPool
 * @see ManagedObjectPool
 */
public abstract class AbstractObjectPool
{
	/**
	 * Allocates an object from this pool.
	 *
	 * @return a ready object of the pooled class, or null if a new
	 *     instance could not be created.
	 */
	public abstract PooledObject alloc();
}
