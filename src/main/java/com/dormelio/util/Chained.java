package com.dormelio.util;

/**
 * An item that can be linked into a chain kept by a {@link ChainHead}.
 * The link is the only state; {@link PooledObject} adds the pool
 * bookkeeping on top of it.
 */
public class Chained
{
	/** The next item in the chain, or null at the end of the chain. */
	protected Chained poNext = null;
}
