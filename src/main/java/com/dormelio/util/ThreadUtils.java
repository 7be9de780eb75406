package com.dormelio.util;

import java.lang.reflect.Constructor;

/**
 * Creates threads with a requested stack size where Thread offers the (ThreadGroup, Runnable,
 * String, long) constructor, and falls back to the plain constructor otherwise.
 */
public class ThreadUtils
{
    private static Constructor constructor = null;
    private static boolean initialized = false;
    static Class runnableClass;
    static Class stringClass;
    static Class threadClass;
    static Class threadGroupClass;

    /**
     * Create a new Thread instance with the given priority and, if the VM
     * offers a constructor taking one, the requested stack size.
     *
     * @param grp the ThreadGroup into which this instance will be placed.
     * @param target the Runnable which will be run on the created thread.
     * @param name the name which will be assigned to the created thread.
     * @param pri the priority which will be assigned to the thread.
     * @param stackSize the stack size to be allocated to this thread, used
     *  only if the stack size constructor is available.
     * @return Thread instance created.
     */
    public static Thread getInstance(ThreadGroup grp, Runnable target, 
        String name, int pri, int stackSize) 
    {
        Thread thread = null;

        // The lookup runs once. Concurrent first calls may each perform it, but they reach the
        // same result.
        if (!initialized)
        {
            Class[] sig = {
                threadGroupClass!= null ? threadGroupClass 
                    : (threadGroupClass = loadClass( "java.lang.ThreadGroup")), 
                runnableClass != null ? runnableClass 
                    : (runnableClass = loadClass( "java.lang.Runnable")), 
                stringClass != null ? stringClass 
                    : (stringClass = loadClass( "java.lang.String")), 
                long.class
            };
            
            try 
            {
                constructor = 
                (threadClass != null ? threadClass 
                    : (threadClass = loadClass( "java.lang.Thread")))
                .getConstructor(sig);
            } 
            catch (Throwable t) 
            {
                constructor = null;
            }
    
            initialized = true;
        }

        if (constructor != null)
        {
            // Constructor.newInstance unwraps the Integer and widens it to the long parameter.
            Object[] args = {grp, target, name, new Integer(stackSize)};
            
            try
            {
                thread = (Thread)constructor.newInstance(args);
            } 
            catch (Throwable t) 
            {
                thread = null;
            }
        }
        
        // Any failure in lookup or construction ends here, creating the thread without a stack
        // size.
        if (thread==null) 
        {
            thread = new Thread(grp, target, name);
        }
        
        // The priority is applied whichever constructor was used. Values outside the Thread
        // priority range throw IllegalArgumentException.
        thread.setPriority(pri);
        
        return thread;
    }
    
    /**
     * Private Constructor.
     */
    private ThreadUtils() { }
    
    /**
     * Utility method to get around the checked exceptions
     * @param name fully qualified classname
     * @return Class object
     */
    static Class loadClass(String name)
    {
        try{ return Class.forName(name); }
        catch(ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
}
