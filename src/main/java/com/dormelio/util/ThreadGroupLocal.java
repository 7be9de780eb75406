/*
 * Keeps named per-group slots. Register gives each new name the next integer id, and that id
 * indexes both the static globals array of defaults and each group's own locals array. Accessors
 * find the calling thread's group and use its locals when it is a ThreadGroupLocal, and globals
 * otherwise. Both arrays grow by copying: globals as soon as a name is registered, locals only on
 * the first set past their end. Wherever both locks are held, registeredNames is taken before
 * localsLock.
 */
package com.dormelio.util;

import java.util.HashMap;

/**
     * This class implements functionality similar in function to the
     * java.lang.ThreadLocal class except it is bound to a given 
     * ThreadGroup.
     * <P>
     * Values are registered by name and then accessed by name or by
     * the id returned at registration.  Threads whose group is not a
     * ThreadGroupLocal use the shared default values instead.
     * <P>
     * Static access to the current thread's ThreadGroupLocal
     * information is provided for convenience.
     */
    public class ThreadGroupLocal extends ThreadGroup
    {
        /**
         * Maps each name to its Integer id. Ids run from 0 to size minus one, so size is always
         * the next free id. This map is also the lock that guards globals.
         */
        private static HashMap 		registeredNames = new HashMap();
        /**
         * Holds the default values by id, and grows in register so that its length matches the
         * number of registered names.
         */
        private static Object[] 	globals = new Object[0];

        /**
         * Guards the locals reads and writes that need a stable array.
         */
        private Object 			localsLock = new Object();
        private Object[] 		locals = new Object[0];

        /**
         * Creates a  new ThreadGroupLocal with given name under
         * the current thread's ThreadGroup.
         *
         * @param name the name for this ThreadGroup
         */
        public ThreadGroupLocal(String name) 
        {
            super(name);
            init();
        }

        /**
         * Creates a  new ThreadGroupLocal with given name under
         * the given ThreadGroup.
         *
         * @param g the parent ThreadGroup for this group.
         * @param name the name for this ThreadGroup
         */
        public ThreadGroupLocal(ThreadGroup g, String name) 
        {
            super(g, name);
            init();
        }

        private void init()
        {
            synchronized(registeredNames)
            {
                synchronized(localsLock)
                {
                    // Sizes locals to the names registered so far, so ids registered later fall
                    // outside it until set grows the array. Taking registeredNames first matches
                    // the lock order used in set.
                    locals = new Object[registeredNames.size()];
                }
            }
        }

        /**
         * Register a new ThreadGroupLocal value by the given name, or
         * look up the id if the name is already registered.
         *
         * @param name the name to associate with this ThreadGroupLocal
         * @return the id of the value
         */
        public static int register(String name)
        {
            Integer idx;
            synchronized(registeredNames)
            {
                idx = (Integer)registeredNames.get(name);
                if(idx == null)
                {
                    // Example: with ids 0 and 1 taken, a new name gets 2, and globals grows from
                    // length 2 to 3 while keeping the old defaults.
                    idx = new Integer(registeredNames.size());
                    registeredNames.put(name, idx);

                    Object[]	newGlobals = new Object[registeredNames.size()];
                    System.arraycopy(globals, 0, newGlobals, 0, globals.length);
                    globals = newGlobals;
                }
            }
            return idx.intValue();
        }

        /**
         * Same as register, except that it returns -1 instead of the existing id when the name is
         * already taken.
         */
        public static int registerUnique(String name)
        {
            Integer idx = new Integer(-1);
            synchronized(registeredNames)
            {
                Integer idxLookup = (Integer)registeredNames.get(name);
                if(idxLookup == null)
                {
                    idx = new Integer(registeredNames.size());
                    registeredNames.put(name, idx);

                    Object[]	newGlobals = new Object[registeredNames.size()];
                    System.arraycopy(globals, 0, newGlobals, 0, globals.length);
                    globals = newGlobals;
                }
            }
            return idx.intValue();
        }

        /**
         * Returns -1 for an unknown name, which the name-based accessors turn into
         * IllegalArgumentException.
         */
        public static int getID(String name)
        {
            synchronized(registeredNames)
            {
                Integer idx = (Integer)registeredNames.get(name);
                if(idx == null)
                    return -1;
                else
                    return idx.intValue();
            }
        }

        public static Object get(String name)
        {
            int idx = getID(name);
            if(idx < 0)
                throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
            else
                return get(idx);
        }

        public static Object get(int idx)
        {
            ThreadGroup	g = Thread.currentThread().getThreadGroup();

            return get(g, idx);
        }

        /**
         * A group that is not a ThreadGroupLocal reads the shared default. A null group ends in
         * the last catch and yields null.
         */
        public static Object get(ThreadGroup g, int idx)
        {
            ThreadGroupLocal	grp = null;

            try
            {
                grp = (ThreadGroupLocal)g;
                // Fast path: reads the current array without locking.
                Object[] localRef = grp.locals;

                return localRef[idx];
            }
            catch(ArrayIndexOutOfBoundsException aioobe)
            {
                // The index was past this group's array, so it is checked again under the lock
                // because set may have just grown the array. An id that was registered after the
                // group was made and never set here returns null, not the default.
                synchronized(grp.localsLock)
                {
                    if((idx < 0) || (idx >= grp.locals.length))
                        return null;
                    else
                        return grp.locals[idx];
                }
            }
            catch(ClassCastException cce)
            {
                return getDefault(idx);
            }
            catch(Throwable t)
            {
                return null;
            }
        }

        public static void set(String name, Object obj)
        {
            int idx = getID(name);
            if(idx < 0)
                throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
            else
                set(idx, obj);
        }

        public static void set(int idx, Object obj)
        {
            ThreadGroup g = Thread.currentThread().getThreadGroup();
            set(g, idx, obj);
        }

        /**
         * A group that is not a ThreadGroupLocal writes the shared default instead. A null group
         * raises NullPointerException.
         */
        public static void set(ThreadGroup g, int idx, Object obj)
        {
            ThreadGroupLocal grp = null;

            try
            {
                grp = (ThreadGroupLocal)g;
                synchronized(grp.localsLock)
                {
                    grp.locals[idx] = obj;
                }
            }
            catch(ClassCastException cce)
            {
                setDefault(idx, obj);
            }
            catch(ArrayIndexOutOfBoundsException aioobe)
            {
                // Negative ids are rejected before any lock is taken.
                if(idx < 0)
                    throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + idx);

                synchronized(registeredNames)
                {
                    // Only ids that are already registered may grow the array.
                    if(idx >= registeredNames.size())
                        throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + idx);

                    synchronized(grp.localsLock)
                    {
                        // Grows locals to cover every registered id, not just idx. Example: with
                        // locals of length 1 and 3 names registered, setting id 2 copies slot 0
                        // into a length-3 array and stores the value at slot 2.
                        Object[] newLocal = new Object[registeredNames.size()];
                        System.arraycopy(grp.locals, 0, newLocal, 0, grp.locals.length);
                        grp.locals = newLocal;

                        grp.locals[idx] = obj;
                    }
                }
            }
        }

        public static Object getDefault(String name)
        {
            int idx = getID(name);
            if(idx < 0)
                throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
            else
                return getDefault(idx);
        }

        /**
         * Reads without the lock, and an id outside globals becomes IllegalArgumentException.
         */
        public static Object getDefault(int idx)
        {
            try
            {
                return globals[idx];
            }
            catch(ArrayIndexOutOfBoundsException aioobe)
            {
                throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + idx);
            }
        }

        public static void setDefault(String name, Object obj)
        {
            int idx = getID(name);
            if(idx < 0)
                throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
            else
                setDefault(idx, obj);
        }

        public static void setDefault(int idx, Object obj)
        {
            try
            {
                // Needed because register swaps in a copied globals array under this lock. Without
                // it, a write could land in the old array and be lost.
                synchronized(registeredNames)
                {
                    globals[idx] = obj;
                }
            }
            catch(ArrayIndexOutOfBoundsException aioobe)
            {
                throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + idx);
            }
        }
    }
