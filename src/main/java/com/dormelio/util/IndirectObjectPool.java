package com.dormelio.util;

/**
 * Object pool that pools the wrapped objects that are referenced by an inner
 * proxy object that is recycled.
 */
public class
IndirectObjectPool
{
    //  Instance attributes:
    private AbstractObjectPool pool = null;
    private Class type = null;

    /**
     * Class constructor.  The constructed pool uses a scavenge criterion of
     * 60000 milliseconds.
     *
     * @param   cls     the class of the object to pool.
     *
     * @exception   IllegalArgumentException if the class does not implement
     *              IndirectPooledObject.
     */
    public
    IndirectObjectPool(Class cls)
    {
        this(cls, 60000L);
    }

    /**
     * Class constructor.
     *
     * @param   cls     the class of the object to pool.
     * @param   scavenge    scavenge criterion for unused objects (millis).
     *
     * @exception   IllegalArgumentException if the class does not implement
     *              IndirectPooledObject.
     */
    public
    IndirectObjectPool(Class cls, long scavenge)
    {
        // Class objects are looked up by name on first use and cached in static fields. The target
        // class must implement IndirectPooledObject.
        if (!(indirectPooledObjectClass != null ?
              indirectPooledObjectClass :
              (indirectPooledObjectClass = classForName(
                  "com.dormelio.util.IndirectPooledObject"))
             ).isAssignableFrom(cls)) {
            throw new IllegalArgumentException(
                "Class " + cls.getName() +
                " does not implement IndirectPooledObject.");
        }

        // The underlying pool holds IndirectPoolProxy instances, named after the target class. The
        // proxies are recycled, and each one keeps its target.
        pool = new ManagedObjectPool(indirectPoolProxyClass != null ?
            indirectPoolProxyClass :
            (indirectPoolProxyClass = classForName(
                 "com.dormelio.util.IndirectPoolProxy")),
            cls.getName(), scavenge);
        type = cls;

        //  Trial instantiation to check that target instantiates:
        try {
            // A public no-argument constructor is required. This instance is only a check and is
            // discarded.
            cls.newInstance();
        } catch (Throwable t) {
            throw new IllegalArgumentException(
                "Unable to instantiate class " + cls.getName());
        }
    }

    /**
     * Allocates an indirectly pooled object from this pool.  This can be one
     * that has been previously freed to the pool, or the method will
     * instantiate and return a new instance.  If a new instance is required,
     * but it cannot be instantiated, a <tt>null</tt> will be returned.
     *
     * <P>The object's <tt>poInit()</tt> method will be called before returning
     * it.</P>
     *
     * @return  a reusable object to use, or <tt>null</tt>.
     *
     * @see     IndirectPooledObject#poInit()
     */
    public IndirectPooledObject
    alloc()
    {
        //  Take a proxy from the pool and get its target:
        IndirectPoolProxy p = (IndirectPoolProxy) pool.alloc();
        // A proxy that has never been linked has a null target. A proxy reused from the pool keeps
        // its earlier target, so no new instance is made.
        IndirectPooledObject o = p.getTarget();

        if (o == null) {
            try {
                //  None in pool that can be reused.
                o = (IndirectPooledObject) type.newInstance();
            } catch (Throwable t) {
                Debug.exception(this, "alloc", t, true,
                    " while allocating " + type.getName());

                return null;
            }

            //  Install the proxy inside it and in target:
            o.poSetProxy(p);
            // The link is made in both directions only when a new target is created. From then on
            // the pair is reused together.
            p.setTarget(o);
        }

        //  Perform post allocation initialization and return good handle:
        o.poInit();

        return o;
    }

    //  Returns the given class.
    //
    static Class classForName(String className)
    {
        try {
            // The checked exception is turned into an Error, so this can be called inside
            // field-initializing expressions that declare no throws.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //  Class variables:
    static Class indirectPoolProxyClass;
    static Class indirectPooledObjectClass;
}
