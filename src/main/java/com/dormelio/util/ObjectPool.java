package com.dormelio.util;

import java.util.Iterator;

/**
 * A pool of reusable objects.  The pooled class must be a subclass of
 * {@link PooledObject}, which keeps lifecycle information about the
 * elements in the pool.  When an object is requested from the pool, one of
 * two things can happen:
 * <p>
 * <ul>
 * <li>If an object is available for allocation, it is handed out directly.
 * <p>
 * <li>If no object is available for allocation, this pool creates a new
 *     instance before allocating.  There is no upper limit on the number
 *     of objects used by the pool.
 * </ul>
 * <p>
 * Internally this class keeps a chain of freed objects that are ready for
 * allocation.  The chain is periodically scavenged to remove objects that
 * have stayed unused.
 */

public class ObjectPool
    extends AbstractObjectPool
{
    /**
     * Operating mode: Default.  Uses the last of the other modes whose
     * implementation could be loaded.
     */
    public static final int MODE_DEFAULT = 0;

    /**
     * Operating mode: Basic locked operation.  Uses only the
     * com.dormelio.util.GenericChainHead.
     */
    public static final int MODE_LOCKED = 1;

    /**
     * Operating mode: Half-locked operation.  Uses
     * com.dormelio.util.HalfLockedChainHead, if it can be loaded.
     */
    public static final int MODE_HALF_LOCKED = 2;

    /**
     * Operating mode: Unlocked operation.  Uses
     * com.dormelio.util.UnlockedChainHead, if it can be loaded.
     */
    public static final int MODE_UNLOCKED = 3;

    /**
     * The default scavenge interval, in milliseconds.  (60 sec)
     */
    public static final long DEFAULT_SCAVENGE_INTERVAL = 60000;

    /**
     * Indexed by the MODE_ constants. A null slot means that implementation could not be loaded.
     * Slot 0 is filled in the static block below.
     */
    private static Class [] headClass = new Class [ 4 ];
    /**
     * Shared by all pools. It is read only in the constructor, so a change affects only pools
     * created afterwards.
     */
    private static int headMode = MODE_DEFAULT;
    private ChainHead head = null;
    private Class type = null;

    /**
     * The timeout interval for scavenging.  The default is
     * DEFAULT_SCAVENGE_INTERVAL.
     */
    long interval;

    /**
     * Count of collisions detected by the head code.
     */
    public int collisions = 0;

    /**
     * Written by alloc and free on caller threads, and read and cleared by scavenge on the timer
     * thread.
     */
    private volatile boolean active = false;

    LightweightTimer scavenger =
        new LightweightTimer(
        new Runnable() {

        public void run()
        {
            // The scavenger reschedules itself only while scavenge reports activity. Otherwise it
            // stays idle until alloc or free schedules it again.
            if( scavenge() )
                scavenger.scheduleIn( interval );
        }

    } );


	static
	{
		// Set up the head classes array and determine whether the extended
		// classes can be loaded.  If the classes specified are not found,
		// we will get null elements.

		headClass[ MODE_LOCKED ] = GenericChainHead.class;

		try
		{
			// The class is loaded by name and any Throwable is caught, so a missing class leaves a
			// null slot instead of failing class initialisation.
			headClass[ MODE_HALF_LOCKED ] = Class.forName(
				"com.dormelio.util.HalfLockedChainHead" );
		}
		catch( Throwable t )
		{
			headClass[ MODE_HALF_LOCKED ] = null;
		}

		try
		{
			headClass[ MODE_UNLOCKED ] = Class.forName(
				"com.dormelio.util.UnlockedChainHead" );
		}
		catch( Throwable t )
		{
			headClass[ MODE_UNLOCKED ] = null;
		}

		// Now set up the first class to be used.

		for( int i = 1; i < headClass.length; i++ )
		{
			// The last non-null slot wins. MODE_LOCKED is always set, so the default slot is never
			// null.
			if( headClass[ i ] != null )
				headClass[ MODE_DEFAULT ] = headClass[ i ];
		}

		if( UtilDebug.OBJECT_POOL.show() )
		{
			Debug.message( ObjectPool.class, "<init>",
			               "Using " + headClass[headMode].getName() + " for atomic references." );
		}
	}

    /**
     * Creates a new object pool using the default timeout interval.
     *
     * @param cls    the class for which we should keep a pool.  It must
     *               be a subclass of {@link PooledObject PooledObject}.
     */

    public ObjectPool( Class cls )
    {
        this( cls, DEFAULT_SCAVENGE_INTERVAL );
    }


    /**
     * Creates a new object pool.
     *
     * @param cls      the class for which we should keep a pool.  It must
     *                 be a subclass of {@link PooledObject PooledObject}.
     *
     * @param scavengeInterval
     *                 the interval (in milliseconds) between scavenge
     *                 attempts (where unused objects are removed from
     *                 the pool)
     */

    public ObjectPool( Class cls, long scavengeInterval )
    {
        // Checked first, so no head or dummy instance is made for a rejected class.
        if( !PooledObject.class.isAssignableFrom( cls ) )
            throw new IllegalArgumentException(
                "Class " + cls.getName() +
                " does not implement PooledObject." );

        try
        {
            head = (ChainHead)(headClass[ headMode ].newInstance());
        }
        catch( Throwable t )
        {
            Debug.exception( this, "<init>", t, true );
        }

        interval = scavengeInterval;
        type = cls;

        // See if we can instantiate a dummy.  If not, reject the class.

        try
        {
            // The dummy only proves that construction and poInit work. It is discarded and never
            // enters the pool.
            PooledObject inst = (PooledObject) cls.newInstance();
            inst.poInit();
        }
        catch( Exception ex )
        {
            throw new IllegalArgumentException(
                "Unable to instantiate class " + cls.getName() + "\n  " + ex );
        }
    }

    /**
     * Allocates an object from this pool.
     *
     * @return Object returned, which is guaranteed to be of the same class
     *     passed in the constructor, or null if a new instance could not
     *     be created.
     */

	public PooledObject alloc()
	{
		PooledObject obj = null;
		active = true;

		// Freed objects are reused first. A new instance is created only when the chain is empty.
		obj = (PooledObject) head.remove();
		if (obj == null)
		{
			try
			{
				obj = (PooledObject) type.newInstance();
				// Only freshly created objects get their pool set here. Recycled ones keep it from
				// creation.
				obj.poPool = this;
			}
			catch (Throwable t)
			{
				Debug.exception(this, "alloc", t, true, " while allocating " + type.getName());
				// Callers must handle null when construction fails.
				return null;
			}
		}

		// The scavenger may have stopped; schedule it again.

		if (!scavenger.isScheduled())
		{
			scavenger.scheduleIn(interval);
		}

		// Now prepare the object for use.  We synchronize with it to
		// prevent it from suddenly disposing out from under us.

		synchronized (obj)
		{
			// A new instance starts with poDisposed true, so fresh and recycled objects pass the
			// same check.
			if (!obj.poDisposed)
			{
				throw new RuntimeException("Allocate of undisposed object!!!");
			}

			obj.poNext = null;
			obj.poDisposed = false;
			// Bumped on every allocation, so a holder can detect reuse by comparing
			// poGetGeneration.
			obj.poGeneration++;
			// Restarts aging, so the object needs two more idle passes before it is scavenged.
			obj.poStale = false;
			obj.poInit();
		}

		return obj;
	}


    /**
     * Returns an object to the pool.  The object is marked as disposed
     * while synchronized on it, then inserted into the chain of free
     * objects.  The scavenger is scheduled if it is not already.
     *
     * @param obj      the object being disposed
     *
     * @exception RuntimeException
     *                 the object was already disposed
     */

	public void free(PooledObject obj)
	{
		active = true;

		// Mark the object as free; do it inside a sync block so we know
		// the object isn't going to dispose while we're examining its state.

		synchronized (obj)
		{
			// A double free throws before insertion, so the chain never holds the same object
			// twice.
			if (obj.poDisposed)
			{
				throw new RuntimeException("Dispose of already disposed object!!!");
			}
			obj.poDisposed = true;
		}

		// Insert it at the head.

		head.insert(obj);

		// Run the scavenger if not already running

		if (!scavenger.isScheduled())
		{
			scavenger.scheduleIn(interval);
		}
	}


    /**
     * Scavenges unused objects.
     *
     * @return true if the pool is still active, false otherwise
     */

	boolean scavenge()
	{
		// Any alloc or free since the last pass keeps the scavenger scheduled.
		boolean reschedule = active;
		int nScavenged = 0;

		if (UtilDebug.OBJECT_POOL.show())
		{
			Debug.message(this, "scavenge", "Scavenging " + type.getName() + " in pool " + this + "...");
		}

		synchronized (head)
		{
			for (Iterator i = head.beginScavenge(); i.hasNext();)
			{
				PooledObject po = (PooledObject) i.next();

				// Any item that has been marked as stale when we hit it will be
				// removed.  If we encounter an item which is not stale, we mark
				// it as stale for the next pass.

				if (po.poStale)
				{
					// Remove the current and all following items
					i.remove();
					nScavenged++;
					while (i.hasNext())
					{
						i.next();
						i.remove();
						nScavenged++;
					}
				}
				else
				{
					po.poStale = true;
					// A surviving item needs one more pass to be removed.
					reschedule = true;
				}
			}
			head.endScavenge();
		}


		// Cleared after the pass, so with no further activity and an empty chain the next pass
		// returns false.
		active = false;

		if (UtilDebug.OBJECT_POOL.show())
		{
			Debug.message(this, "scavenge", "Scavenge complete - " + nScavenged + " items removed, " + (reschedule ? "rescheduling" : "idle"));
		}

		return reschedule;
	}


    /**
     * Returns the current head mode.
     */

    public static int getHeadMode()
    {
        return headMode;
    }

    /**
     * Sets the current head mode.
     *
     * @exception IllegalArgumentException
     *                   the mode was out of range or the implementation
     *                   for the requested mode is null
     */

    public static void setHeadMode( int mode )
    {
        // Mode 0 is accepted and selects the default implementation.
        if( mode < 0 || mode >= headClass.length )
            throw new IllegalArgumentException(
                "Invalid head mode " + mode );

        if( headClass[ mode ] == null )
            throw new IllegalArgumentException(
                "Unsupported head mode " + mode );

        headMode = mode;
    }
}
