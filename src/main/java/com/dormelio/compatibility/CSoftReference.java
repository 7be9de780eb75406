package com.dormelio.compatibility;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * Soft references are most often used to implement memory-sensitive
 * caches. For example, suppose that an application uses
 * large bitmap images, say to support some sort of
 * image-editing operation. It is desirable to keep these
 * bitmaps in memory so that they do not have to be
 * repeatedly re-loaded from disk, but it is also desirable
 * to avoid an OutOfMemoryError by keeping so many bitmaps
 * in memory that no more can be loaded.
 *
 * This class exists as a compiling convenience so that
 * soft references can be used in our Image classes.
 *
 * @see SoftReference
 */
public class CSoftReference extends SoftReference
{
    /**
     * Creates a new soft reference that refers to the given object.
     * The new reference is not registered with any queue.
     *
     * @param referent - object the new soft reference will refer to
     */
    public CSoftReference(Object referent)
    {
        // Passes the referent straight to the superclass. This subclass adds no state of its own.
        super(referent);
    }


    /**
     * Creates a new soft reference that refers to the given object
     * and is registered with the given queue.
     *
     * @param referent - object the new soft reference will refer to
     * @param queue    - the queue with which the reference is to be registered, or null if registration is not required
     */
    public CSoftReference(Object referent, ReferenceQueue queue)
    {
        // The queue goes to the superclass unchanged, and null is accepted as the parameter doc
        // states.
        super(referent, queue);
    }
}
