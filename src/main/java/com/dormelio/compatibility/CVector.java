package com.dormelio.compatibility;

import java.util.Collection;
import java.util.Vector;

/**
 * This class exists as a compiling convenience so that
 * we can use java.util.Vector in our data model classes.
 *
 * @see Vector
 */
public class CVector extends Vector
{
    /**
     * Construct a Vector with a capacity of <code>initialCapacity</code>
     * and a capacity increment of <code>capacityIncrement</code>
     *
     * @param initialCapacity     Starting capacity of the vector.
     * @param capacityIncrement   Capacity increment of the vector.
     */
    public CVector(final int initialCapacity, final int capacityIncrement)
    {
        // Every constructor delegates unchanged, so the capacity and growth rules come from
        // Vector.
        super(initialCapacity, capacityIncrement);
    }


    /**
     * Construct a Vector with a capacity of <code>initialCapacity</code>.
     *
     * @param initialCapacity - starting capacity of the vector.
     */
    public CVector(final int initialCapacity)
    {
        super(initialCapacity);
    }


    /**
     * Construct a Vector with an initial empty list of components.
     */
    public CVector()
    {
        super();
    }


    /**
     * Construct an vector from the specified collection
     *
     * @param c the collection to use for data
     */
    public CVector(final Collection c)
    {
        // Contents come from c as Vector copies them. This class adds nothing.
        super(c);
    }
}
