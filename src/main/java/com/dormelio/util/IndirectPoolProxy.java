package com.dormelio.util;

/**
 * Proxy for an indirectly pooled object.  The proxy is what is held in the
 * pool; it refers to the actual pooled object.
 */
public class
IndirectPoolProxy
    extends PooledObject
{
    //  Instance variables:

    /** Actual pooled object. */
    private IndirectPooledObject target = null;

    /**
     * Resets this pooled object for reuse.  The real work is done by the target
     * object.
     */
    public void
    poCleanup()
    {
        // A target must already be set. alloc links the target before the object is handed out.
        target.poCleanup();
    }

    /**
     * Associate a pooled object with this proxy.  This method is
     * <tt>synchronized</tt>.
     *
     * @param   obj     the pooled object.
     */
    public void
    setTarget(IndirectPooledObject obj)
    {
        // The target is set and read under the proxy's own lock.
        synchronized (this) {
            target = obj;
        }
    }

    /**
     * Returns the actual object pooled by this proxy.  This method is
     * <tt>synchronized</tt>.
     *
     * @return  the pooled object.
     */
    public IndirectPooledObject
    getTarget()
    {
        synchronized (this) {
            return target;
        }
    }
}
