package com.dormelio.util;

import java.lang.reflect.Method;

/**
 * This class provides access to the Swing event thread utilities via reflection, so that it is safe to use where
 * Swing is not available.
 */

public class Swing {

    private static Class swingUtils = null;
    private static Method isEventThread = null;
    private static Method invokeLater = null;
    private static Method invokeAndWait = null;
    private static boolean initialized = false;
    /**
     * A shared empty argument array for the no-argument reflective call.
     */
    private static Object[] nullArgs = new Object[0];

    private static boolean useSwing = true;
    static Class swingClass;
    static Class runnableClass;


    private Swing() {
    }


    /**
     * Determines if Swing is available in the current runtime environment and its use is enabled. This method signals
     * whether it is okay to use this class.
     *
     * @return <CODE>true</CODE> if Swing is available, otherwise false
     */
    public static boolean isAvailable() {
        // Checked before init, so disabling Swing takes effect at once and skips the reflective
        // lookup.
        if(!useSwing) {
            return false;
        }

        init();

        return(swingUtils != null);
    }


    /**
     * Indicates whether the current thread is the AWT event dispatch thread.  If Swing is not available,
     * <CODE>false</CODE> is returned.
     *
     * @return the AWT thread indicator
     */
    public static boolean isEventThread() {
        if(!isAvailable()) {
            return false;
        }

        try {
            // Any reflective failure counts as not being the event thread.
            return((Boolean)isEventThread.invoke(null, nullArgs)).booleanValue();
        } catch(Throwable t) {
            return false;
        }
    }


    /**
     * Starts the specified runner. The caller will not block, as this method invokes Swing's invocation later method
     * via reflection. If Swing is not available, the runnable is run from this thread.
     *
     * @param r the action to execute
     */
    public static void invokeLater(Runnable r) {
        Object[] args = { r };

        if(!isAvailable()) {
            // Without Swing the action runs synchronously on the caller's thread, before this
            // method returns.
            r.run();
        } else {
            try {
                invokeLater.invoke(null, args);
            } catch(Throwable t) {
                Debug.exception(swingClass == null ? (swingClass = classForName("com.dormelio.util.Swing")) : swingClass, "invokeLater", t, false);
            }
        }
    }


    /**
     * Starts the specified runner. The caller will block until the invoked code has executed on the AWT thread. This
     * method invokes Swing's invocation and wait method via reflection. If Swing is not available, or the caller is
     * already on the AWT thread, the runnable is run from this thread.
     *
     * @param r the action to execute
     */
    public static void invokeAndWait(Runnable r) {
        Object[] args = { r };

        // SwingUtilities.invokeAndWait throws an Error when called on the event dispatch thread,
        // so in that case the action runs directly.
        if(!isAvailable() || isEventThread()) {
            r.run();
        } else {
            try {
                // Failures are logged here and not passed to the caller, including an exception
                // thrown by the action.
                invokeAndWait.invoke(null, args);
            } catch(Throwable t) {
                Debug.exception(swingClass == null ? (swingClass = classForName("com.dormelio.util.Swing")) : swingClass, "invokeAndWait", t, false);
            }
        }
    }


    /**
     * Initializes the static variables that indicate whether swing is available and how to access it. This method sets
     * the static reflective method variables associated with the event thread invocation methods of Swing.
     */
    private static void init() {
        // The lookup runs only once. initialized is set even when it fails, so a runtime without
        // Swing keeps swingUtils null and isAvailable false from then on.
        if(!initialized) {
            try {
                Class[] invokeSig = {
                    runnableClass == null ? (runnableClass = classForName("java.lang.Runnable")) : runnableClass
                };
                Class[] isEventSig = {};

                swingUtils = Class.forName("javax.swing.SwingUtilities");
                invokeLater = swingUtils.getMethod("invokeLater", invokeSig);
                invokeAndWait = swingUtils.getMethod("invokeAndWait", invokeSig);
                isEventThread = swingUtils.getMethod("isEventDispatchThread", isEventSig);
            } catch(Throwable e) {
            }

            initialized = true;
        }
    }


    /**
     * Enables or disables the use of Swing. This is useful when the determination of the current runtime environment
     * has been made to run in a non-swing mode.
     *
     * @param swing if <code>true</code>, use Swing
     */
    public static void setUseSwing(boolean swing) {
        useSwing = swing;
    }


    // Loads a class by name, turning a missing class into an error
    static Class classForName(final String className) {
        // Turns the checked ClassNotFoundException into an Error, so this can be used inside an
        // expression.
        try {
            return Class.forName(className);
        } catch(final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
