/*
 * Provides the Mac OS X platform layer by binding optional native helpers through reflection at
 * construction, and falls back to null results or no-ops when a helper cannot be loaded. The
 * constructor tries to load a LaunchServices bridge, which also serves as the mutex helper, and a
 * floating-window method. It also checks whether the BSD receipt and the AppleScript component
 * exist, then starts a daemon thread that stores sysctl hardware output in details. Later calls
 * use these fields: app and bundle lookups go through launchServices, floating windows through
 * floatWindowMethod, and native mutexes through mutexHelper. One carbon lock is shared by all
 * instances and created on first request, the temp dir is cached once found, and the hot key class
 * lookup is tried only once.
 */
package com.dormelio.platform;

import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.WorkerThread;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.UIManager;

public final
class MacOSXPlatform
    extends MacCommonBase
{
    static final class CarbonLockException extends Exception
    {
        CarbonLockException(String msg){
            super(msg);
        }
    }

    /**
     * Runs operations under the system carbon lock class when it can be reached by reflection, and
     * otherwise under a shared Java monitor. The reflected methods and the fallback semaphore are
     * static, so the first instance chooses the mode for every later instance. The two flags
     * belong to each instance and are read only by toString.
     */
    public static final class OSXCarbonLock
        extends MacCommonBase.CarbonLock
    {
        private static Method osxAcquire = null;
        private static Method osxRelease = null;
        private static final Class[] VOID_PARAMS = new Class[0];
        private static final String OSX_CARBON_LOCK =
            "com.apple.mrj.macos.carbon.CarbonLock";
        private static Object semaphore = null;
        private boolean acquiringFlag = false;
        private boolean holdingFlag = false;
        public OSXCarbonLock()
        {
            // The lookup runs only while no mode has been chosen, so once the methods are found or
            // the semaphore exists, later constructors skip it.
            if ((osxAcquire == null || osxRelease == null) &&
                semaphore == null) {
                try {
                    Class cls = Class.forName(OSX_CARBON_LOCK);
                    osxAcquire = cls.getDeclaredMethod("acquire", VOID_PARAMS);
                    osxRelease = cls.getDeclaredMethod("release", VOID_PARAMS);
                } catch (Throwable ex) {
                    // Any failure, including a missing class, switches to the monitor fallback,
                    // and both methods are cleared so runCarbon never mixes the two modes.
                    semaphore = new Object();
                    osxAcquire = null;
                    osxRelease = null;
                }
            }
        }
        /**
         * @see CarbonLock#runCarbon(Runnable)
         */
        public void runCarbon(Runnable operation)
        {
            // The acquire step sits outside the try whose finally releases, so a failed acquire
            // throws a RuntimeException without a matching release.
            if (osxAcquire != null) {
                try {
                    acquiringFlag = true;
                    osxAcquire.invoke(null, VOID_PARAMS);
                } catch (Exception ex) {
                    throw new RuntimeException
                        ("Error acquiring CarbonLock: " + ex);
                } finally {
                    acquiringFlag = false;
                }
            }

            try {
                // In fallback mode the operation runs inside a synchronized block on the static
                // semaphore, which serializes operations across all instances; acquiringFlag
                // covers the time spent waiting for that monitor.
                if (semaphore != null) {
                    acquiringFlag = true;
                    synchronized (semaphore) {
                        acquiringFlag = false;
                        holdingFlag = true;
                        operation.run();
                    }
                } else {
                    holdingFlag= true;
                    operation.run();
                }
            } finally {
                holdingFlag = false;
                acquiringFlag = false;
                // The release is attempted whenever the native methods are bound, even if the
                // operation threw. A release failure goes to Debug.exception instead of being
                // rethrown, so it cannot replace the operation's own exception.
                if (osxAcquire != null) {
                    try {
                        osxRelease.invoke(null, VOID_PARAMS);
                    } catch (Exception ex) {
                        Debug.exception(this, "runCarbon", ex, true,
                            "While releasing CarbonLock.");
                    }
                }
            }
        }

        public String toString()
        {
            // Reports the chosen mode and the current flags; for example the text ends in
            // ",HOLDING" while an operation is running.
            return new StringBuffer()
                .append("OSXCarbonLock ").append(hashCode())
                .append(" acquire=").append(osxAcquire)
                .append(",release=").append(osxRelease)
                .append(",semaphore=").append(semaphore)
                .append(acquiringFlag ? ",ACQUIRING" : "")
                .append(holdingFlag ? ",HOLDING" : "")
                .toString();
        }
    }

    /**
     * Installs the Mac text key bindings for the Swing text components.
     */
    public static void setDefaultKeyBindings() {
        try
        {
            // UIDefaults.LazyInputMap is reached by name, and its constructor takes one Object
            // array of bindings. One map is built per keymap and shared: text fields and formatted
            // text fields get the same map, and text area, text pane and editor pane share
            // another.
            Class lazyInputMap =
                Class.forName("javax.swing.UIDefaults$LazyInputMap");
            Constructor ctor =
                lazyInputMap.getConstructor(
                    objectArrayClass == null ? (objectArrayClass = classForName("[Ljava.lang.Object;")) : objectArrayClass
            );
            // Each keymap is wrapped in a one-element Object array, so newInstance passes it as
            // the single Object[] argument instead of spreading its elements as separate
            // arguments.
            Object fldMap = ctor.newInstance(new Object[] { fieldKeymap });
            Object areaMap = ctor.newInstance(new Object[] { areaKeymap });
            Object pwdMap = ctor.newInstance(new Object[] { passwordKeymap });

            UIManager.put("TextField.focusInputMap", fldMap);
            UIManager.put("FormattedTextField.focusInputMap", fldMap);
            UIManager.put("TextArea.focusInputMap", areaMap);
            UIManager.put("TextPane.focusInputMap", areaMap);
            UIManager.put("EditorPane.focusInputMap", areaMap);
            UIManager.put("PasswordField.focusInputMap", pwdMap);
        }
        catch ( Throwable t )
        {
            // Any failure, such as the nested class being unavailable, is reported against this
            // class instead of being thrown to the caller.
            Debug.exception(
                    macOSXPlatformClass == null ? (macOSXPlatformClass = classForName("com.dormelio.platform.MacOSXPlatform")) : macOSXPlatformClass,
                    "setDefaultKeyBindings",
                    t,
                    true
            );
        }
    }

    /**
     * Returns null instead of throwing when the public method is absent or the lookup fails, so
     * the fields it fills can use null to mean the feature is unavailable.
     */
    private static Method findMethod(Class cls, String name, Class[] paramList)
    {
        try {
            return cls.getMethod(name, paramList);
        }
        catch ( Throwable e ) {
            return null;
        }
    }

    /**
     * Shared by every instance and created only through getCarbonLockInstance.
     */
    private static CarbonLock theLock = null;
    private static String bootDisk = null;

    /**
     * Set once from file existence in the constructor, and reported by getNativePath when
     * osascript cannot be started.
     */
    private final boolean hasBSD;
    private final boolean hasAppleScript;

    /**
     * Null when the bridge class cannot be loaded or instantiated; the lookup methods check for
     * that and return null.
     */
    private AppLookupAPI launchServices = null;
    private Method findByCreatorMethod = null;
    private Method getBundleIDMethod = null;
    private Method floatWindowMethod = null;
    /**
     * The same object as launchServices when the bridge implements MutexAPI, otherwise null, in
     * which case the mutex methods return null or 0 or do nothing.
     */
    private MutexAPI mutexHelper = null;

    public MacOSXPlatform()
    {
        // The three LaunchServices references are bound together, and any failure clears all three
        // so later checks see one consistent unavailable state.
        try { // Lookup private Mac OS API
            Class lsc =
                Class.forName("com.dormelio.platform.macos.LaunchServicesJNI");
            launchServices = (AppLookupAPI) lsc.newInstance();
            findByCreatorMethod =
                findMethod(lsc, "findAppByCreator", new Class[] { int.class } );
            getBundleIDMethod =
                findMethod(
                    lsc,
                    "getBundleID",
                    new Class[] { fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass }
                );
        }
        catch ( Throwable t ) {
            launchServices = null;
            getBundleIDMethod = null;
            findByCreatorMethod = null;
            if ( PlatformDebug.GENERAL.show() )
                Debug.message(this, "<init>", Debug.getStackTrace(t));
        }

        try {
            // Casting a null launchServices yields null without error. A bridge that does not
            // implement MutexAPI throws ClassCastException, which is caught and leaves mutexHelper
            // null.
            mutexHelper = (MutexAPI) launchServices;
        } catch (Throwable t) {
            mutexHelper = null;
            if ( PlatformDebug.GENERAL.show() )
                Debug.message(this, "<init>", Debug.getStackTrace(t));
        }

        try
        {
            // The floating-window method is looked up only when the JRE version check passes;
            // otherwise floatWindowMethod stays null and isFloatingSupported returns false.
            if ( Platform.checkJREVersion("1.4.1_01-69+") )
            {
                Class jawtSrv =
                    Class.forName("com.dormelio.platform.macos.JAWTServices");
                floatWindowMethod = findMethod(
                    jawtSrv,
                    "setFloatingWindow",
                    new Class[] {windowClass == null ? (windowClass = classForName("java.awt.Window")) : windowClass, boolean.class}
                );
            }
        }
        catch ( Throwable t )
        {
            floatWindowMethod = null;
            if ( PlatformDebug.GENERAL.show() )
                Debug.message(this, "<init>", Debug.getStackTrace(t));
        }

        File f = new File("/Library/Receipts", "BSD.pkg");
        hasBSD = f.exists();
        // A missing BSD receipt is only logged as a warning, and construction continues.
        if ( !hasBSD ) {
            Debug.message(this, "<init>", f.getAbsolutePath() + ": Does Not Exist");
            Debug.message(
                this,
                "<init>",
                "WARNING: it appears that the BSD subsystem is not installed.\n" +
                    "It must be installed from the OS X installation disk."
            );
        }

        f = new File("/System/Library/Components", "AppleScript.component");
        hasAppleScript = f.exists();
        if ( !hasAppleScript )
            Debug.message(this, "<init>", f.getAbsolutePath() + ": Does Not Exist");

        // Hardware details are gathered on a daemon thread, so the constructor does not wait for
        // the sysctl process and the thread cannot keep the JVM running.
        final WorkerThread initializer =
        new WorkerThread("Platform Details Harvester")
        {
            public void run() {
                String[] cmd = new String[] { "sysctl", "hw" };
                try {
                    StringBuffer result = new StringBuffer(256);
                    // Stderr is collected only when debugging is on; otherwise error is null and
                    // the log line leaves it out.
                    StringBuffer error =
                        PlatformDebug.GENERAL.show() ? new StringBuffer() : null;
                    int status = ProcessUtils.getProcessOutput(
                        Runtime.getRuntime().exec(cmd), result, error, 0
                    );
                    if ( PlatformDebug.GENERAL.show() && status != 0 ) {
                        Debug.message(
                            this,
                            "run",
                            "Error invoking " + cmd[0] + ": " + status +
                                ((error != null) ? (" " + error.toString()) : "")
                        );
                    }

                    // details is assigned only when output is nonempty, so it is left unchanged if
                    // sysctl fails or prints nothing.
                    if ( result.length() > 0 ) {
                        details = result.toString();
                        if ( PlatformDebug.GENERAL.show() )
                            Debug.message(this, "run", details);
                    }
                } catch ( Throwable t ) {
                    if ( PlatformDebug.GENERAL.show() ) {
                        Debug.message(
                            this,
                            "run",
                            "Exception invoking " + cmd[0] + ": " +
                                Debug.getStackTrace(t)
                        );
                    }
                }
            }
        };
        initializer.setDaemon(true);
        initializer.start();
    }

    public int getOS() {
        return 202;
    }

    private File tempDirCache = null;

    /**
     * Tries four candidates in order and caches the first one that is already a directory or can
     * be created: the inherited temp dir, java.io.tmpdir, a .tmpdir folder under user.home, and
     * finally /tmp.
     */
    public File getTempDir() {
        if ( tempDirCache != null )
            return tempDirCache;

        File f = null;
        try
        {
            f = super.getTempDir();
            if ( f != null )
            {
                if ( f.isDirectory() ) {
                    tempDirCache = f;
                    return tempDirCache;
                }
                if ( f.mkdirs() ) {
                    tempDirCache = f;
                    return tempDirCache;
                }
            }
        } catch (Throwable t) {
            // A failure in the inherited lookup is logged, and the search falls through to
            // java.io.tmpdir.
            Debug.message(this, "getTempDir", Debug.getStackTrace(t));
        }

        String prop = System.getProperty("java.io.tmpdir");
        if ( prop != null )
        {
            f = new File(prop);
            if ( f.isDirectory() ) {
                tempDirCache = f;
                return tempDirCache;
            }
            if ( f.mkdirs() ) {
                tempDirCache = f;
                return tempDirCache;
            }
        }

        prop = System.getProperty("user.home");
        if ( prop != null )
        {
            f = new File(prop, ".tmpdir");
            if ( f.isDirectory() ) {
                tempDirCache = f;
                return tempDirCache;
            }
            if ( f.mkdirs() ) {
                tempDirCache = f;
                return tempDirCache;
            }
        }

        //
        // Last resort: fall back to /tmp.
        //
        f = new File("/tmp");
        // /tmp is cached and returned even if mkdirs reports failure, so this method never returns
        // null.
        f.mkdirs();
        tempDirCache = f;
        return tempDirCache;
    }

    // Escapes a value for use inside an AppleScript string literal.
    private static String quoteAppleScript(String s)
    {
        // Escapes only double quotes and backslashes by prefixing a backslash, so the input a"b
        // becomes a\"b; s must be non-null. The extra 8 characters of capacity leave room for a
        // few escapes, and the buffer grows if more are needed.
        StringBuffer buf = new StringBuffer(s.length() + 8);
        for ( int i = 0; i < s.length(); i++ ) {
            char c = s.charAt(i);
            if ( c == '"' || c == '\\' )
                buf.append('\\');
            buf.append(c);
        }
        return buf.toString();
    }

    /**
     * Converts a POSIX path to the colon-separated form by running osascript with two -e lines.
     * The first assigns the escaped absolute path to mypath and the second returns POSIX file
     * mypath as string. Escaping keeps a quote or backslash in the path from ending the
     * AppleScript literal early.
     */
    public String getNativePath(File path)
    {
        StringBuffer result = new StringBuffer(256);
        StringBuffer error = null;
        if ( PlatformDebug.GENERAL.show() )
            error = new StringBuffer();

        // cmdPath is used only in the failure report; the command itself names osascript without a
        // directory, so the system search path resolves it.
        File cmdPath = new File("/usr/bin", "osascript");
        String[] cmd = new String[] {
            "osascript",
            "-e",
            "set mypath to " + '"' + quoteAppleScript(path.getAbsolutePath()) + '"',
            "-e",
            "return POSIX file mypath as string"
        };
        try {
            int status = ProcessUtils.getProcessOutput(
                Runtime.getRuntime().exec(cmd), result, error, 0
            );
            // A nonzero exit status is only logged, and only under debug; the method still returns
            // whatever output was captured, which may be empty.
            if ( PlatformDebug.GENERAL.show() && status != 0 ) {
                Debug.message(
                    this,
                    "getNativePath",
                    "Error invoking " + cmd[0] + ": " + status +
                        ((error != null) ? (" " + error.toString()) : "")
                );
            }
        } catch ( IOException iox ) {
            // When the process cannot be started, result stays empty, so after this report the
            // method returns an empty string.
            Debug.exception(
                this,
                "getNativePath",
                iox,
                true,
                "Has BSD receipt: " + hasBSD + "\n" +
                    "Has AppleScript component: " + hasAppleScript + "\n" +
                    cmdPath + ": " + (cmdPath.exists() ? "Exists" : "Does Not Exist")
            );
        }

        // Strips trailing whitespace such as the newline osascript prints. For example,
        // "Disk:Users:x" followed by a newline becomes "Disk:Users:x", and if the path is a
        // directory a colon is then appended, giving "Disk:Users:x:". An empty result stays empty.
        int trimLen = result.length();
        while ( trimLen > 0 && Character.isWhitespace(result.charAt(trimLen-1)) )
            --trimLen;
        result.setLength(trimLen);

        // Directories get a trailing colon if the result lacks one.
        if ( path.isDirectory() && result.length() > 0 &&
            result.charAt(result.length()-1) != ':')
            result.append(':');

        return result.toString();
    }

    /**
     * Appends the localized symbols in a fixed order (meta, control, alt, shift) with no
     * separator; for example, META_MASK|SHIFT_MASK gives the meta string followed by the shift
     * string, and 0 gives an empty string.
     */
    public String getKeyModifierString(int javaKeyMod) {
        StringBuffer result = new StringBuffer(32);
        if ( (javaKeyMod & KeyEvent.META_MASK) != 0 )
            result.append(i18n.getString("Platform.macMetaModKey"));
        if ( (javaKeyMod & KeyEvent.CTRL_MASK) != 0 )
            result.append(i18n.getString("Platform.macCtrlModKey"));
        if ( (javaKeyMod & KeyEvent.ALT_MASK) != 0 )
            result.append(i18n.getString("Platform.macAltModKey"));
        if ( (javaKeyMod & KeyEvent.SHIFT_MASK) != 0 )
            result.append(i18n.getString("Platform.macShiftModKey"));
        return result.toString();
    }

    /**
     * hkMac caches the result of the hot key class lookup, and hkInit records that the lookup has
     * been tried, so a failed lookup is not retried.
     */
    private static Class hkMac = null;
    private static boolean hkInit = false;

    public boolean hasHotKeys()
    {
        if ( !hkInit )
        {
            try {
                hkMac = Class.forName("com.dormelio.platform.macos.CarbonHotKey");
            } catch (Throwable t) {
                if ( PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show() ) {
                    Debug.message(this, "hasHotKeys", "No hot keys for you: " + t);
                    Throwable t2;
                    // Unwrapping initializer and invocation errors only adds detail to the debug
                    // output; every throwable leads to the same outcome of no hot keys.
                    if ( t instanceof ExceptionInInitializerError ) {
                        t2 = ((ExceptionInInitializerError) t).getException();
                        Debug.message(this, "hasHotKeys", "Initializer exception: " + t2);
                    } else if ( t instanceof InvocationTargetException ) {
                        t2 = ((InvocationTargetException) t).getTargetException();
                        Debug.message(this, "hasHotKeys", "Invocation exception: " + t2);
                    }
                }
                hkMac = null;
            }
            hkInit = true;
        }

        return hkMac != null;
    }

    public HotKey createHotKey(int keyCode, int keyModifiers, Runnable action)
    {
        //
        // Without the hot key class there is nothing to create.
        //

        if ( !hasHotKeys() )
            return null;

        HotKey result = null;
        try {
            // The hot key class must have a public (int, int, Runnable) constructor. Any
            // reflective or constructor failure returns null, the same result as when hot keys are
            // unavailable.
            Constructor ctor = hkMac.getConstructor(
                new Class[] { int.class, int.class, runnableClass == null ? (runnableClass = classForName("java.lang.Runnable")) : runnableClass }
            );
            result = (HotKey) ctor.newInstance(
                new Object[] {
                    new Integer(keyCode),
                    new Integer(keyModifiers),
                    action
                }
            );
        } catch (Throwable t) {
            result = null;
            if ( PlatformDebug.GENERAL.show() || PlatformDebug.HOT_KEYS.show() )
                Debug.exception(this, "createHotKey", t, true);
        }

        return result;
    }

    public File findAppByMIME(String mimeType)
    {
        String mimeExt = getExtensionFromMimeInternal(mimeType);
        // A null or empty extension for the MIME type returns null without calling LaunchServices.
        if ( mimeExt == null || mimeExt.length() < 1 )
            return null;
        return findAppByExtension(mimeExt);
    }

    public File findAppByExtension(String extension)
    {
        if ( launchServices == null )
            return null;
        return launchServices.findAppByExtension(extension);
    }

    /**
     * Calls the optional getBundleID method on the bridge by reflection. A failure or any
     * non-String result, including null, gives null, and an unexpected non-null type is logged
     * under debug.
     */
    public String getBundleID(File bundlePath)
    {
        if ( getBundleIDMethod == null )
            return null;

        Object result = null;
        try {
            result = getBundleIDMethod.invoke(launchServices, bundlePath);
        } catch (Exception ex) {
            result = null;
            if ( PlatformDebug.GENERAL.show() )
                Debug.message(this, "getBundleID", Debug.getStackTrace(ex));
        }
        if ( result instanceof String )
            return (String) result;

        if ( PlatformDebug.GENERAL.show() && result != null )
        {
            Debug.message(
                this,
                "getBundleID",
                launchServices.getClass().getName() + "." + getBundleIDMethod +
                    " returned instance of " + result.getClass().getName() + ": " +
                    result
            );
        }
        return null;
    }

    /**
     * Works the same way as getBundleID, with the creator code boxed as an Integer; only a File
     * result is returned.
     */
    protected File findAppByCreator(int creator)
    {
        if ( findByCreatorMethod == null )
            return null;

        Object result = null;
        try {
            result = findByCreatorMethod.invoke(
                launchServices, new Integer(creator)
            );
        } catch (Exception ex) {
            result = null;
            if ( PlatformDebug.GENERAL.show() )
                Debug.message(this, "findAppByCreator", Debug.getStackTrace(ex));
        }
        if ( result instanceof File )
            return (File) result;

        if ( PlatformDebug.GENERAL.show() && result != null )
        {
            Debug.message(
                this,
                "findAppByCreator",
                launchServices.getClass().getName() + "." +
                    findByCreatorMethod + " returned instance of " +
                    result.getClass().getName() + ": " + result
            );
        }
        return null;
    }

    public boolean isFloatingSupported() {
        return floatWindowMethod != null;
    }

    public void setFloating(Window w, boolean mode)
    {
        if ( PlatformDebug.FLOATING.show() )
            Debug.message(this, "setFloating", "mode=" + mode + ",win=" + w);
        // The arguments are checked before support is checked, so a null or hidden window throws
        // even where floating is unsupported; after those checks, an unsupported platform makes
        // the call a no-op.
        if ( w == null )
            throw new NullPointerException("Window is null");
        if ( !w.isShowing() )
            throw new IllegalStateException("Window is not shown: " + w);
        if ( floatWindowMethod == null )
            return;
        Object result = null;
        Boolean m = (mode ? Boolean.TRUE : Boolean.FALSE);
        try {
            // The method is invoked as a static method with a null target, and its return value is
            // not used.
            result = floatWindowMethod.invoke(null, new Object[] {w, m});
        } catch ( RuntimeException rtx ) {
            throw rtx;
        } catch ( InvocationTargetException itx ) {
            // A RuntimeException from the native side is rethrown unchanged; any other target or
            // reflective failure is wrapped in a RuntimeException that carries only its string
            // form.
            Throwable target = itx.getTargetException();
            if ( target instanceof RuntimeException )
                throw (RuntimeException) target;
            throw new RuntimeException("Error in setFloating native method: " + target);
        } catch ( Throwable t ) {
            throw new RuntimeException("Error in setFloating native method: " + t);
        }
    }

    /**
     * When mutexHelper is absent, create returns null, lock and unlock return 0, and dispose does
     * nothing; a null mutex is handled the same way.
     */
    public Object createNativeMutex() {
        return (mutexHelper == null) ? null : mutexHelper.createNativeMutex();
    }

    public void disposeNativeMutex(Object mutex) {
        if ( mutex == null || mutexHelper == null )
            return;
        mutexHelper.disposeNativeMutex(mutex);
    }

    public int lockNativeMutex(Object mutex) {
        return (mutex == null || mutexHelper == null)
            ? 0 : mutexHelper.lockNativeMutex(mutex);
    }

    public int unlockNativeMutex(Object mutex, int lockID) {
        return (mutex == null || mutexHelper == null)
            ? 0 : mutexHelper.unlockNativeMutex(mutex, lockID);
    }

    /**
     * Creates the shared lock with a double check synchronized on this instance. The first,
     * unsynchronized check returns an existing lock without the Debug lock tracing.
     */
    public CarbonLock getCarbonLockInstance()
    {
        if ( theLock != null )
            return theLock;

        Debug.lockEnter(this, "getCarbonLockInstance", null, this);
        try
        {
            synchronized (this)
            {
                if ( theLock == null )
                    theLock = new OSXCarbonLock();
            }
        }
        finally
        {
            Debug.lockLeave(this, "getCarbonLockInstance", null, this);
        }
        return theLock;
    }

    // -----------------------------------------------------------------------
    static Class classForName(String className)
    {
        // Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the inline
        // conditional expressions that call it need no try block.
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    // -----------------------------------------------------------------------
    static Class objectArrayClass;
    /**
     * These fields start null and are filled on first use by the conditional expressions at their
     * call sites, each holding the Class for the name passed to classForName; objectArrayClass
     * works the same way.
     */
    static Class macOSXPlatformClass;
    static Class windowClass;
    static Class fileClass;
    static Class runnableClass;
}
