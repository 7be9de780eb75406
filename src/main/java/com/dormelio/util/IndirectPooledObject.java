package com.dormelio.util;

/**
 * An object kept in an {@link IndirectObjectPool}.  The pool holds an
 * {@link IndirectPoolProxy} for it, so the object itself may extend any
 * class.  Freeing the object is done by disposing its proxy.
 */
public interface IndirectPooledObject
{
	/**
	 * Invoked each time the object is handed out by the pool.
	 */
	public void poInit();

	/**
	 * Invoked when the object is freed to the pool, through its proxy.
	 */
	public void poCleanup();

	/**
	 * Links the object to the proxy that holds it in the pool.  Called
	 * once, when the pool creates the object.
	 *
	 * @param proxy the pool proxy of this object.
	 */
	public void poSetProxy(IndirectPoolProxy proxy);
}
