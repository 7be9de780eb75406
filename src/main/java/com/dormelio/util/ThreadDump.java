package com.dormelio.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * A facade class for handling automatic thread dumps.  This is done
 * because {@link Thread#getAllStackTraces} may not be available on every
 * VM, so it is looked up by reflection instead of being called directly.
 */
public class ThreadDump
{
    /**
     * Whether this has been initialized or not.
     */
    private static volatile boolean initialized = false;

    /**
     * Method to get the all stack traces
     */
    private static Method dumpAll = null;
    
    /**
     * A lock to ensure thread safety.
     */
    private static Object initLock = new Object();

    /**
     * Signature of {@link Thread#getAllStackTraces} method.
     */
    private static Class[] sig = new Class[0];
    /**
     * Arguments for {@link Thread#getAllStackTraces} method.
     */
    private static Object[] args = new Object[0];
    /**
     * The Class object for the Thread class.
     */
    static Class threadClass;
    
    /**
     * Private constructor to prevent instantiation.
     */
    private ThreadDump() { }
    
    
    /**
     * Whether the dump feature is available or not.
     *
     * @return true if all stack traces can be obtained on this VM
     */
    public static boolean isAvailable() 
    {
        initialize();
        return dumpAll != null;
    }
    
    /**
     * Print the thread dump to the debug log.
     */
    public static void print()
    {
        print(new Printer());
    }
    
    /**
     * Print a dump of all threads.
     * 
     * @param stream The stream to write the dump to.
     */
    public static void print(PrintStream stream)
    {
        print(new Printer(stream));
    }
    
    /**
     * Print a dump of all threads.
     * 
     * @param writer The writer to write the dump to.
     */
    public static void print(PrintWriter writer)
    {
        print(new Printer(writer));
    }
    
    /**
     * Print a dump of all threads to a file.
     * 
     * @param file The file to write the dump to.
     * @throws java.io.IOException
     */
    public static void print(File file) throws IOException
    {
        PrintWriter pw = new PrintWriter(new FileWriter(file));
        print(pw);
        // Closing the writer also flushes the file.
        pw.close();
    }
    
    /**
     * Print each thread followed by its stack trace.
     * 
     * @param p The printer to write the dump to.
     */
    private static void print(Printer p)
    {
        Map map = getDump();
        Iterator iterator = map.keySet().iterator();
        
        while (iterator.hasNext())
        {
            Thread t = (Thread)iterator.next();
            // Each value is the thread's stack as an array. Elements are printed indented four
            // spaces, with a blank line after each thread.
            Object[] values = (Object[])map.get(t);
            
            p.println(t.toString());
            
            for (int index=0; index < values.length; index++)
            {
                p.println("    " + values[index]);
            }
            
            p.println("");
        }
    }
    
    /**
     * Initialize the class.
     */
    private static void initialize()
    {
        // Once initialized is true the lookup is never repeated, and the volatile read lets later
        // callers skip the lock entirely.
        if (initialized) return;
        
        synchronized (initLock)
        {
            if (!initialized)
            {
                try
                {
                    // The Thread class is cached after the first load. loadClass turns a missing
                    // class into NoClassDefFoundError, so the method declares no checked
                    // exception.
                    threadClass = threadClass==null ? loadClass("java.lang.Thread") : threadClass;
                    // The empty signature selects the no-argument getAllStackTraces. If the VM
                    // lacks it, dumpAll stays null and isAvailable reports false.
                    dumpAll = threadClass.getMethod("getAllStackTraces", sig);
                }
                catch (NoSuchMethodException ex)
                {
                    dumpAll = null;
                }
            }
        }
        
        initialized = true;
    }
    
    /**
     * Get the thread dump.
     * 
     * @return The Map of threads with stack traces.
     */
    private static Map getDump()
    {
        initialize();

        // Without the method an empty map is returned, so a print writes nothing rather than
        // failing.
        if (dumpAll==null) return new HashMap();
        
        try
        {
            // The method is static, so the target is null. Any failure of the reflective call also
            // yields an empty map.
            return (Map)dumpAll.invoke(null, args);
        }
        catch (Throwable t)
        {
            return new HashMap();
        }
    }
    
    /**
     * Utility method to get around the checked exceptions
     * @param name fully qualified classname
     * @return Class object
     */
    static Class loadClass(String name)
    {
        try
        { 
            return Class.forName(name); 
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Class to smooth out print options.
     */
    static class Printer
    {
        private PrintWriter pw = null;
        private PrintStream ps = null;
        
        
        public Printer(PrintWriter pw)
        {
            this.pw = pw;
        }
        
        public Printer(PrintStream ps)
        {
            this.ps = ps;
        }
        
        public Printer()
        {
        }
        
        /**
         * Print a line.
         */
        public void println(String s)
        {
            // A stream takes precedence over a writer. With neither, as from the no-argument
            // constructor, lines go to the debug log.
            if (ps != null) 
            {
                ps.println(s);
            }
            else if (pw != null)
            {
                pw.println(s);
            }
            else
            {
                Debug.message(s);
            }
        }
    }

}
